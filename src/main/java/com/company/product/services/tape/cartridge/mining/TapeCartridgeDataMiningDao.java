/*
 * Builds and runs a paged HQL search for tape cartridge ids from a Filter of criteria and a sort
 * attribute. The public method starts from a fixed select with left joins and turns each criterion
 * into WHERE clauses and named parameters through extractRequest and extractSingleRequest. It then
 * appends a GROUP BY. That text runs once without ORDER BY to count the matches. A sort clause is
 * then appended and the text runs again with the filter's start and count to fetch one page. The
 * clause list and parameter map are created per call and passed by reference to the helpers, which
 * append to them in criterion order.
 */
package com.company.product.services.tape.cartridge.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterCriterion.TYPE;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_CONTENTS;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATE;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_STATUS;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge.TAPE_CARTRIDGE_TYPE;
import com.company.product.services.tape.cartridge.core.model.TapeCartridgeFilter;
import com.company.product.services.tape.cartridge.mining.dto.TapeCartridgeResultTransformer;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TapeCartridgeDataMiningDao {

    /**
     * Both helpers use the session bound to the current transaction, so they only work when called
     * from the transactional method below.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Every join is a LEFT JOIN, so cartridges with no device, drive, slot, pool, location or
     * backups can still match. The tapeBackups join yields one row per backup, which the GROUP BY
     * appended later folds back into one row per group.
     */
    private static final String HQL_QUERY_TEMPLATE = "SELECT tapeCartridge.id as id " +
            "FROM TapeCartridge as tapeCartridge " +
            "LEFT JOIN tapeCartridge.device as device " +
            "LEFT JOIN device.stateInfo as deviceState " +
            "LEFT JOIN tapeCartridge.libraryDrive as libraryDrive " +
            "LEFT JOIN tapeCartridge.librarySlot as librarySlot " +
            "LEFT JOIN tapeCartridge.mediaPool as mediaPool " +
            "LEFT JOIN tapeCartridge.location as location " +
            "LEFT JOIN tapeCartridge.tapeBackups as tapeBackups " +
            "LEFT JOIN tapeBackups.savepoint as savepoint ";

    /**
     * The count query and the page query run in this one read-only transaction, which
     * getCurrentSession in the helpers relies on. noRollbackFor = Throwable keeps any exception
     * from marking the transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getTapeCartridgeByFilterCriteria(Filter filter) {

        StringBuilder queryBuilder = new StringBuilder(HQL_QUERY_TEMPLATE);
        // Seeding with the device clause means the list is never empty, so the WHERE appended
        // below always has at least one condition.
        List<String> whereClauses = new ArrayList<>(deviceShouldAccessible());
        Map<String, Object> params = new HashMap<>();

        // Each criterion may add clauses and parameters. All top-level clauses are joined with AND
        // below.
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, params);
        }

        queryBuilder.append(" WHERE ");
        queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        // Grouping by the cartridge id and the joined columns used for sorting keeps those columns
        // usable in ORDER BY. It also lets the contents sort apply count(distinct ...) over the
        // backup rows of each cartridge.
        queryBuilder.append(" GROUP BY tapeCartridge.id, librarySlot.index, librarySlot.type, libraryDrive.index," +
                "device.name, location.name, mediaPool.name ");

        // The count runs on the text before any ORDER BY is added and without paging, so
        // totalCount covers every matching group across all pages.
        int totalCount = getTotalCount(queryBuilder.toString(), params);

        // With no matches, the sort and the second query are skipped.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        String requestedSortAttr = filter.getFirstSortAttribute();
        // The requested attribute is resolved through the sortable map of TapeCartridgeFilter,
        // with the name field given as the fallback. Only the resolved value is spliced into the
        // HQL.
        String safeSortAttr = FilterUtils.validateAndResolveSortColumn(TapeCartridgeFilter.getSortableMap(), requestedSortAttr, TapeCartridgeFilter.NAME.getField());

        if (StringUtils.isNotEmpty(safeSortAttr)) {

            // The location sort key gives offline cartridges and any other combination -1, and
            // cartridges in a normal slot or a drive 0. Cartridges in a mail slot get 1, and
            // cartridges in neither a slot nor a drive get 2. Ties then go by drive index and slot
            // index in the same direction. Ascending, an offline cartridge comes before one in
            // normal slot 5, which comes before one in a mail slot.
            if (safeSortAttr.equals(TapeCartridgeFilter.SLOT_INDEX.getField())) {
                int offStatus = TAPE_CARTRIDGE_STATUS.OFFLINE.ordinal();
                int slot = TapeLibrarySlot.TYPE.NORMAL_SLOT.ordinal();
                int mailSlot = TapeLibrarySlot.TYPE.MAIL_SLOT.ordinal();
                queryBuilder.append(" ORDER BY ( CASE WHEN (tapeCartridge.status = " + offStatus + ") THEN -1"
                        + " WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is null and libraryDrive.index is null))" + " THEN 2"
                        + " WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is not null and librarySlot.type = " + slot + " and libraryDrive.index is null))"
                        + " THEN 0"
                        + " WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is null and libraryDrive.index is not null))"
                        + "THEN 0"
                        + " WHEN (tapeCartridge.status <> " + offStatus + " and (librarySlot.index is not null and librarySlot.type = " + mailSlot + " and libraryDrive.index is null))"
                        + "THEN 1"
                        + " ELSE -1 END ) " + (filter.getFirstSortAscAttribute() ? "asc" : "desc")
                        + ", libraryDrive.index " + (filter.getFirstSortAscAttribute() ? "asc" : "desc")
                        + ", librarySlot.index " + (filter.getFirstSortAscAttribute() ? "asc" : "desc")
                        + ", libraryDrive.index " + (filter.getFirstSortAscAttribute() ? "asc" : "desc")
                        + ", librarySlot.index " + (filter.getFirstSortAscAttribute() ? "asc" : "desc"));
            } else if (safeSortAttr.equals(TapeCartridgeFilter.CONTENTS.getField())) {
                // Supported cartridges rank by how many distinct savepoints their backups
                // reference: exactly one is 0, several is 1 and none is 2. Empty is 3, alien is 4
                // and anything else is 5. The raw count is a second key, so supported cartridges
                // with 3 and 2 savepoints both rank 1, and ascending puts 2 before 3.
                int supported = TAPE_CARTRIDGE_CONTENTS.SUPPORTED.ordinal();
                int empty = TAPE_CARTRIDGE_CONTENTS.EMPTY.ordinal();
                int alien = TAPE_CARTRIDGE_CONTENTS.ALIEN.ordinal();
                queryBuilder.append(" ORDER BY ( CASE WHEN (tapeCartridge.contents = " + supported + " and count(distinct savepoint.backupObjectSavepointId) = 1 )" + "THEN 0"
                        + " WHEN (tapeCartridge.contents = " + supported + " and count(distinct savepoint.backupObjectSavepointId) > 1 ) " + "THEN 1"
                        + " WHEN (tapeCartridge.contents = " + supported + " and count(distinct savepoint.backupObjectSavepointId) = 0 )" + "THEN 2"
                        + " WHEN (tapeCartridge.contents = " + empty + " ) " + "THEN 3"
                        + " WHEN (tapeCartridge.contents = " + alien + " ) " + "THEN 4"
                        + " ELSE 5 END ) " + (filter.getFirstSortAscAttribute() ? "asc" : "desc")
                        + ", count(distinct savepoint.backupObjectSavepointId) " + (filter.getFirstSortAscAttribute() ? "asc" : "desc"));
            } else if (safeSortAttr.equals(TapeCartridgeFilter.TYPE.getField())) {
                // Orders by each type's localized label text from Lang rather than by ordinal, so
                // the order follows the labels of the active language. Unlisted types sort as the
                // empty string.
                int readWork = TAPE_CARTRIDGE_TYPE.RW.ordinal();
                int worm = TAPE_CARTRIDGE_TYPE.WORM.ordinal();
                int readOnly = TAPE_CARTRIDGE_TYPE.READ_ONLY.ordinal();
                int cleaning = TAPE_CARTRIDGE_TYPE.CLEANING.ordinal();
                queryBuilder.append(" ORDER BY ( CASE WHEN (tapeCartridge.type = " + readWork + ") THEN ('" + Lang.get("services.tape.cartridge.type.rw") + "')" + " WHEN (tapeCartridge.type = " + worm + ") " + "THEN ('" + Lang.get("services.tape.cartridge.type.worm") + "')"
                        + " WHEN (tapeCartridge.type = " + readOnly + ") " + "THEN ('" + Lang.get("services.tape.cartridge.type.read_only") + "')"
                        + " WHEN (tapeCartridge.type = " + cleaning + ") THEN ('" + Lang.get("services.tape.cartridge.type.cleaning") + "') " + "ELSE '' END ) " + (filter.getFirstSortAscAttribute() ? "asc" : "desc"));
            } else {
                // Any other resolved attribute is appended as the column expression itself.
                queryBuilder.append(" ORDER BY " + safeSortAttr + " " + (filter.getFirstSortAscAttribute() ? "asc" : "desc"));
            }

            // Rows tied on the first key fall back to cartridge name in the same direction, unless
            // name is already the key.
            if (!safeSortAttr.equals(TapeCartridgeFilter.NAME.getField())) {
                queryBuilder.append(" , tapeCartridge.name " + (filter.getFirstSortAscAttribute() ? "asc" : "desc"));
            }

        }

        // Page bounds come from the filter, so only one page is fetched, while totalCount covers
        // every match.
        List<TapeCartridgeResultTransformer> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());

        return new ListResult(totalCount, results);
    }

    private List<String> deviceShouldAccessible() {
        // AND binds tighter than OR, so this keeps cartridges with no device and cartridges whose
        // device change status, compared by ordinal, is not CREATE_PENDING.
        List<String> clauses = new ArrayList<>(2);
        clauses.add("(device is null or device is not null AND deviceState.changeStatus not in ("
                + StateInfo.CHANGE_STATUS.CREATE_PENDING.ordinal() + "))");
        return clauses;
    }

    private List<TapeCartridgeResultTransformer> runQuery(String text, Map<String, Object> params, int start, int count) {
        Query query = sessionFactory.getCurrentSession().createQuery(text);
        // Each map entry is bound by name. Hibernate raises an error at list() for a named
        // parameter in the text that has no value.
        query.setCacheable(false);

        if (params.isEmpty() == false) {
            params.forEach((k, v) -> {
                query.setParameter(k, v);
            });
        }
        // These make Hibernate return rows start through start + count - 1 of the ordered result.
        query.setFirstResult(start);
        query.setMaxResults(count);

        // aliasToBean fills a new TapeCartridgeResultTransformer per row, setting the property
        // whose name matches each alias, which here is only id.
        query.setResultTransformer(Transformers.aliasToBean(TapeCartridgeResultTransformer.class));

        return query.list();
    }

    private int getTotalCount(String querySql, Map<String, Object> params) {
        Query query = sessionFactory.getCurrentSession().createQuery(querySql);

        query.setCacheable(false);

        if (params.isEmpty() == false) {
            params.forEach((k, v) -> {
                query.setParameter(k, v);
            });
        }
        // The grouped rows are loaded and counted in memory, so the count is the number of groups,
        // one list element each.
        return query.list().size();
    }

    /**
     * Returns a parameter name built from the given base that is not yet used in this query.
     */
    private static String uniqueParamName(String base, Map<String, Object> params) {
        // The map only grows, so its size before the put gives a fresh suffix. With two entries
        // already bound, base NAME yields NAME_2, and after the following put the next call yields
        // suffix 3.
        return base + "_" + params.size();
    }

    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {

        // A group's children are translated into their own list and joined with AND or OR to match
        // the group type. The result is wrapped in parentheses so the outer AND join does not
        // regroup it. Each child goes straight to extractSingleRequest.
        if (criterion.getType() == TYPE.AND || criterion.getType() == TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();

            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, params);
            }
            String subQuery = StringUtils.joinWith(criterion.getType() == TYPE.AND ? " AND " : " OR ", internalWhereClauses.toArray());

            whereClauses.add("(" + subQuery + ")");
        } else {
            extractSingleRequest(criterion, whereClauses, params);
        }
    }

    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params) {
        String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        List<Object> fieldValues = criterion.getValues();
        // A value that is a TAPE_CARTRIDGE_TYPE forces the TYPE branch whatever the criterion
        // name. Otherwise the name selects the filter, and the name itself is written into the HQL
        // as the column path.
        TapeCartridgeFilter filterName = (criterion.getValue() instanceof TapeCartridge.TAPE_CARTRIDGE_TYPE) ? TapeCartridgeFilter.TYPE : TapeCartridgeFilter.getByValue(fieldName);
        // The HQL operator text derived from the criterion type by FilterUtils, placed between
        // column and value in each clause.
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());

        // the text data has search pattern
        switch (filterName) {
            case NAME:
            case LABEL:
            case DEVICE_NAME:
            case LOCATION_NAME:
            case MEDIAPOOL_NAME:
                // The filter's enum name plus a per-query suffix is the HQL parameter name.
                String textParam = uniqueParamName(filterName.name(), params);
                // Matching uses the lower-cased column and the trimmed, lower-cased value wrapped
                // in % on both sides, so ' Tape ' is bound as %tape% and finds names containing
                // tape anywhere. Null columns are excluded first.
                whereClauses.add(MessageFormat.format("({0} IS NOT NULL AND lower({0}) {1} :{2})", fieldName, action, textParam));
                params.put(textParam, "%" + String.valueOf(fieldValue).toLowerCase().trim() + "%");
                break;
            case BACKUP_NAME:
                String backupNameParam = uniqueParamName(filterName.name(), params);
                // Backup names are on BackupObject, so the match runs in a subquery whose ids are
                // compared with the joined savepoint's backupObjectSavepointId. The value is
                // lower-cased but not trimmed here.
                whereClauses.add(MessageFormat.format("(savepoint.backupObjectSavepointId IN (SELECT bo.id FROM BackupObject as bo WHERE {0} IS NOT NULL AND lower({0}) {1} :{2}))", fieldName, action, backupNameParam));
                params.put(backupNameParam, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
                break;
            case STATUS_TEXT:
                // A null status produces a comparison with -1 and binds nothing.
                if (fieldValue == null) {
                    whereClauses.add(MessageFormat.format("({0} = -1)", fieldName));
                } else {
                    whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
                    params.put(filterName.name(), fieldValue);
                }

                break;
            case CONTENT_TEXT:

                // The value is expected to be a HashSet; any other type fails this cast with a
                // ClassCastException.
                HashSet<Object> contents = (HashSet<Object>) fieldValue;

                int numberOfBackups = 0;

                // The first numeric entry found sets the backup count used by the
                // INCOMPLETE_BACKUPS, BACKUP and BACKUPS branches. HashSet order is not defined,
                // so with several numeric entries any one of them may be picked.
                for (Object s : contents) {
                    if (s != null && StringUtils.isNumeric(s.toString())) {
                        numberOfBackups = Integer.parseInt(s.toString());
                        break;
                    }
                }

                // Each entry adds its own clause to the caller's list, so entries are combined by
                // the caller's AND or OR join rather than here.
                for (Object val : contents) {

                    // A null entry adds a comparison with -1.
                    if (val == null) {
                        whereClauses.add(MessageFormat.format("({0} = -1)", fieldName));
                    } else if (val == TapeCartridgeFilter.TapeContents.CLEANING_CARTRIDGE) {
                        whereClauses.add(MessageFormat.format("(tapeCartridge.markedAsCleaningDate is not null or tapeCartridge.type = {0})",
                                TAPE_CARTRIDGE_TYPE.CLEANING.ordinal()));
                    } else if ((val == TapeCartridgeFilter.TapeContents.INCOMPLETE_BACKUPS && numberOfBackups == 0) || val == TapeCartridgeFilter.TapeContents.MARKED_AS_FREE) {
                        // MARKED_AS_FREE, or INCOMPLETE_BACKUPS without a count, requires
                        // SUPPORTED contents plus one state: BACKUP_EMPTY for incomplete backups
                        // and MARKED_AS_FREE otherwise. With a count, INCOMPLETE_BACKUPS adds no
                        // clause.
                        whereClauses.add(MessageFormat.format
                                ("({0} {1} :{2} and tapeCartridge.state = {3})",
                                        fieldName, action, filterName.name(),
                                        val == TapeCartridgeFilter.TapeContents.INCOMPLETE_BACKUPS ? TAPE_CARTRIDGE_STATE.BACKUP_EMPTY.ordinal() : TAPE_CARTRIDGE_STATE.MARKED_AS_FREE.ordinal()));
                        // Every branch that binds the plain filter name puts the same SUPPORTED
                        // value, so repeated puts leave the binding unchanged.
                        params.put(filterName.name(), TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
                    } else if (val == TapeCartridgeFilter.TapeContents.BACKUP) {
                        // With a count n, BACKUP requires state BACKUP or BACKUP_FULL holding
                        // exactly n backups. Without a count it accepts BACKUP, BACKUP_FULL or
                        // BACKUP_OLD, or the BACKUP_EMPTY clause built just before.
                        if (numberOfBackups > 0) {
                            whereClauses.add(MessageFormat.format("({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4}) and tapeCartridge.numberOfBackups = {5})", fieldName, action, filterName.name(), TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(), numberOfBackups));
                        } else {
                            String clauseInc = MessageFormat.format("{0} {1} :{2} and tapeCartridge.state = {3}", fieldName, action, filterName.name(), TAPE_CARTRIDGE_STATE.BACKUP_EMPTY.ordinal());
                            whereClauses.add(MessageFormat.format("(({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4} or tapeCartridge.state = {5})) or ({6}))", fieldName, action, filterName.name(), TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_OLD.ordinal(), clauseInc));
                        }
                        params.put(filterName.name(), TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
                    } else if (val == TapeCartridgeFilter.TapeContents.BACKUPS) {

                        // BACKUPS with n above 1 requires exactly n backups, and with no count it
                        // accepts more than one backup or state BACKUP_OLD. With n equal to 1 it
                        // adds no clause. For example, entries {BACKUPS, "3"} yield the exactly-3
                        // clause here and the same condition again from the numeric entry.
                        if (numberOfBackups > 1) {
                            whereClauses.add(MessageFormat.format("({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4}) and tapeCartridge.numberOfBackups = {5})", fieldName, action, filterName.name(), TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(), numberOfBackups));
                            params.put(filterName.name(), TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
                        } else if (numberOfBackups == 0) {
                            whereClauses.add(MessageFormat.format("({0} {1} :{2} and ((tapeCartridge.state = {3} or tapeCartridge.state = {4}) and tapeCartridge.numberOfBackups > 1) or tapeCartridge.state = {5})", fieldName, action, filterName.name(), TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_OLD.ordinal()));
                            params.put(filterName.name(), TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
                        }
                    } else if (val == TapeCartridgeFilter.TapeContents.UNDENTIFY) {
                        // Matches cartridges whose contents column is null.
                        whereClauses.add(MessageFormat.format("{0} Is null", fieldName));
                    } else if (val == TapeCartridgeFilter.TapeContents.EMPTY || val == TapeCartridgeFilter.TapeContents.UNKNOWN || val == TapeCartridgeFilter.TapeContents.ALIEN) {
                        // These three map one-to-one to TAPE_CARTRIDGE_CONTENTS values, and each
                        // gets its own suffixed parameter, so several can appear in one query.
                        String contentParam = uniqueParamName(filterName.name(), params);
                        whereClauses.add(MessageFormat.format("{0} {1} :{2}", fieldName, action, contentParam));
                        params.put(contentParam, (val == TapeCartridgeFilter.TapeContents.EMPTY) ? TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY : (val == TapeCartridgeFilter.TapeContents.UNKNOWN) ? TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN : TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN);
                    } else if (StringUtils.isNumeric(val.toString())) { // it is number of backups
                        // A numeric entry requires SUPPORTED contents, state BACKUP or
                        // BACKUP_FULL, and exactly that many backups.
                        int numberOfBackup = Integer.parseInt(val.toString());
                        whereClauses.add(MessageFormat.format("({0} {1} :{2} and (tapeCartridge.state = {3} or tapeCartridge.state = {4}) and (tapeCartridge.numberOfBackups = {5} ))", fieldName, action, filterName.name(), TAPE_CARTRIDGE_STATE.BACKUP.ordinal(), TAPE_CARTRIDGE_STATE.BACKUP_FULL.ordinal(), numberOfBackup));
                        params.put(filterName.name(), TAPE_CARTRIDGE_CONTENTS.SUPPORTED);
                    }
                }
                break;
            case TYPE_TEXT:
                // Cast as for contents; each entry adds its own clause.
                HashSet<Object> fieldVals = (HashSet<Object>) fieldValue;

                for (Object val : fieldVals) {
                    if (val == null) {
                        whereClauses.add(MessageFormat.format("{0} = -1", fieldName));
                    } else if (val == TapeCartridgeFilter.TapeTypes.RW) {
                        // Plain RW excludes cartridges that were protected or marked for cleaning,
                        // since the next two branches count those as read-only and cleaning.
                        whereClauses.add(MessageFormat.format(" (tapeCartridge.type = {0} and tapeCartridge.protectedDate is null and tapeCartridge.markedAsCleaningDate is null) ", TAPE_CARTRIDGE_TYPE.RW.ordinal()));
                    } else if (val == TapeCartridgeFilter.TapeTypes.READ_ONLY) {
                        whereClauses.add(MessageFormat.format(" (tapeCartridge.type = {0} or tapeCartridge.protectedDate is not null)", TAPE_CARTRIDGE_TYPE.READ_ONLY.ordinal()));
                    } else if (val == TapeCartridgeFilter.TapeTypes.CLEANING) {
                        whereClauses.add(MessageFormat.format("(tapeCartridge.type = {0} or tapeCartridge.markedAsCleaningDate is not null)", TAPE_CARTRIDGE_TYPE.CLEANING.ordinal()));
                    }
                }
                break;
            case STATUS:
            case LOCATION_ID:
            case MEDIAPOOL_ID:
            case DEVICE_ID:
                whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
                params.put(filterName.name(), fieldValue);
                break;
            case TYPE:
                // The enum ordinal is inlined as a literal rather than bound. RW, READ_ONLY and
                // CLEANING extend the match with the protectedDate and markedAsCleaningDate rules,
                // and any other type, such as WORM, adds no clause.
                fieldValue = ((TAPE_CARTRIDGE_TYPE) criterion.getValue()).ordinal();
                if (fieldValue.equals(TAPE_CARTRIDGE_TYPE.RW.ordinal())) {
                    whereClauses.add(MessageFormat.format("({0} {1} {2}) AND tapeCartridge.protectedDate is null and tapeCartridge.markedAsCleaningDate is null", fieldName, action, fieldValue));
                } else if (fieldValue.equals(TAPE_CARTRIDGE_TYPE.READ_ONLY.ordinal())) {
                    whereClauses.add(MessageFormat.format("(({0} {1} {2}) OR tapeCartridge.protectedDate is not null)", fieldName, action, fieldValue));
                } else if (fieldValue.equals(TAPE_CARTRIDGE_TYPE.CLEANING.ordinal())) {
                    whereClauses.add(MessageFormat.format("(({0} {1} {2}) OR tapeCartridge.markedAsCleaningDate is not null)", fieldName, action, fieldValue));
                }
                break;
            case LAST_WRITTEN:
            case OVER_WRITABLE_AFTER:

                // EQ on a date becomes a BETWEEN over the whole day, from 00:00:00.000 to
                // 23:59:59.999 of the given DateTime, bound as from_ and to_ plus the filter name.
                if (FilterCriterion.TYPE.EQ.equals(criterion.getType())) {
                    whereClauses.add(MessageFormat.format("({0} {1} :from_{2} AND :to_{2})", fieldName, FilterUtils.convertToHqlKeyword(FilterCriterion.TYPE.BETWEEN), filterName.name()));
                    params.put("from_" + filterName.name(), ((DateTime) fieldValue).millisOfDay().withMinimumValue());
                    params.put("to_" + filterName.name(), ((DateTime) fieldValue).millisOfDay().withMaximumValue());
                } else {
                    // GT compares against the last millisecond of the given day, so only later
                    // days match. GTE compares against the first millisecond, so the day matches.
                    if (FilterCriterion.TYPE.GT.equals(criterion.getType())) {
                        fieldValue = ((DateTime) fieldValue).millisOfDay().withMaximumValue();
                    } else if (FilterCriterion.TYPE.GTE.equals(criterion.getType())) {
                        fieldValue = ((DateTime) fieldValue).millisOfDay().withMinimumValue();
                    }

                    // Other comparison types keep the DateTime as given, bound under a suffixed
                    // name.
                    String dateParam = uniqueParamName(filterName.name(), params);
                    whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, dateParam));
                    params.put(dateParam, fieldValue);
                }

                break;
            case SLOT_INDEX:
            case DRIVE_INDEX:
                // BETWEEN reads the first two entries of the values list as the bounds, so it
                // needs at least two. Other types bind the single value.
                if (FilterCriterion.TYPE.BETWEEN.equals(criterion.getType())) {
                    whereClauses.add(MessageFormat.format("({0} {1} :from{2} AND :to{2})", fieldName, action, filterName.name()));
                    params.put("from" + filterName.name(), fieldValues.get(0));
                    params.put("to" + filterName.name(), fieldValues.get(1));
                } else {
                    whereClauses.add(MessageFormat.format("({0} {1} :{2})", fieldName, action, filterName.name()));
                    params.put(filterName.name(), fieldValue);
                }

                break;
            case CAPACITY:
            case FREE_SPACE:
            case USED_SPACE:
                // The column is divided by 1048576 or 1024 and rounded to 2 or 1 decimals, and the
                // filter value is scaled the same way, so both sides compare in one unit. For
                // example, 2097152 gives 2.0 against ROUND(column/1048576.0, 2), and 512 gives 0.5
                // against ROUND(column/1024.0, 1). A value of exactly 1048576 takes the second
                // form.
                Long mbToTb = 1048576L;
                Long mbToGb = 1024L;
                Long filterValue = (Long) fieldValue;
                Double compareValue = 0.0;
                if (filterValue > mbToTb) {
                    compareValue = filterValue / new Double(mbToTb);
                    // The divisor goes in as a String so MessageFormat inserts it verbatim rather
                    // than formatting it as a localized number with grouping separators.
                    whereClauses.add(MessageFormat.format("(ROUND({0}/{1}, 2) {2} :{3})", fieldName, new Double(mbToTb).toString(), action, filterName.name()));
                } else {
                    compareValue = filterValue / new Double(mbToGb);
                    whereClauses.add(MessageFormat.format("(ROUND({0}/{1}, 1) {2} :{3})", fieldName, new Double(mbToGb).toString(), action, filterName.name()));
                }
                params.put(filterName.name(), compareValue);
                break;
            default:
                // Any filter with no branch above fails here, with the filter named in the
                // message.
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }
}
