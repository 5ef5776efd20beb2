/*
 * Runs HQL queries on the current Hibernate session for backup objects and their savepoints. They
 * cover counts by hypervisor type, id lookups by repository and condition, savepoint counts and
 * ids by check state, VM versus template counts, and consumed space per object. Every method uses
 * the session bound to the current context, so callers must run inside an open session. Count
 * queries fall back to 0 when no row comes back, and getBackupObjectConsumedKb lines its output up
 * with the ids it was given.
 */
package com.company.product.services.backup.object;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.hibernate.DaoUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupObjectDao {
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The count query is read-only and marked cacheable, so repeated calls with the same type can
     * be served from Hibernate's query cache when that cache is enabled.
     */
    public long getCountByHvType(final CommonConstants.HvType hvType) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM BackupObject bo WHERE bo.hvType = :hvType")
                .setParameter("hvType", hvType)
                .setReadOnly(true)
                .setCacheable(true);
        final List result = query.list();
        return result.isEmpty() ? 0 : (Long) result.get(0);
    }

    /**
     * Returns the ids of every backup object stored in the given repository.
     */
    public List<Long> getBackupObjectIds(BackupRepository br) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br")
                .setParameter("br", br);
        return query.list();
    }

    /**
     * Same as the method above, narrowed to backup objects whose condition equals the given value.
     */
    public List<Long> getBackupObjectIds(BackupRepository br, final Hierarchical.CONDITION condition) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM BackupObject WHERE repository = :br  AND condition = :condition")
                .setParameter("br", br).setParameter("condition", condition);
        return query.list();
    }

    /**
     * Counts the savepoints of one backup object in the given check state, narrowing the Long
     * returned by COUNT to an int.
     */
    public int getSavepointCountByState(Long boId, Savepoint.CHECK_STATE checkState) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery(
                        "SELECT COUNT(*) FROM Savepoint WHERE backupObjectSavepointId = :boId AND checkState = :checkState")
                .setParameter("boId", boId)
                .setParameter("checkState", checkState);
        List list = query.list();
        return list.isEmpty() ? 0 : ((Long) list.get(0)).intValue();
    }

    /**
     * Returns the savepoint ids, across all the listed backup objects, that are in the given check
     * state.
     */
    public List<Long> getSavepointIdsByState(List<Long> boIdList, Savepoint.CHECK_STATE checkState) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM Savepoint WHERE backupObjectSavepointId IN (:boIdList) AND "
                        + "checkState = :checkState")
                .setParameter("boIdList", boIdList).setParameter("checkState", checkState);
        return query.list();
    }

    /**
     * Returns one backup object id per matching savepoint, with no DISTINCT. An id therefore
     * appears once for each of its savepoints in any of the given states.
     */
    public List<Long> getBackupObjectIdsBySavepointStates(List<Long> boIdList,
                                                          List<Savepoint.CHECK_STATE> checkStates) {
        final Query q = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT backupObjectSavepointId FROM Savepoint WHERE backupObjectSavepointId IN (:boIdList)"
                        + " AND checkState IN :checkStates")
                .setParameter("boIdList", boIdList).setParameter("checkStates", checkStates);
        return q.list();
    }

    /**
     * Runs two separate count queries over the same vid list, one for VMs and one for templates.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return new CountVmTypesResponse(getVmCount(vidList), getVmTemplateCount(vidList));
    }


    /**
     * Vids are turned into ids by InventoryTypeService.getIdFromVid before the IN clause.
     * Math.toIntExact throws ArithmeticException if the count does not fit in an int.
     */
    private int getVmTemplateCount(final List<String> vidList) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*)"
                        + " FROM BackupObject bo WHERE bo.isVmTemplate = true AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);
        final List result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0 : (Long) result.get(0));
    }

    /**
     * Counts the listed backup objects that are not flagged as templates, using the same id
     * conversion and overflow rule as the template count.
     */
    private int getVmCount(final List<String> vidList) {
        final Query query = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*)"
                        + " FROM BackupObject bo WHERE (bo.isVmTemplate = false OR bo.isVmTemplate = null)"
                        + " AND bo.id IN (:idList)")
                .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
                .setReadOnly(true)
                .setCacheable(true);
        final List result = query.list();
        return Math.toIntExact(result.isEmpty() ? 0 : (Long) result.get(0));
    }

    /**
     * The method produces the consumed space in KB of backup objects, taken from the backup object stats.
     * NO_DATA is returned when the stats or the repository storage type are missing, or when the
     * repository uses forever incremental storage. Ids that are not found get null.
     * <p>
     * Note: result size is the same as int boIds[] size
     */
    public Long[] getBackupObjectConsumedKb(final Long[] boIds) {
        List result = this.sessionFactory.getCurrentSession()
                .createQuery("SELECT bo.id, bos.consumed, br.dataStorageType "
                        + "FROM BackupObject bo LEFT JOIN bo.repository as br "
                        + "LEFT JOIN bo.stats as bos "
                        + "WHERE bo.id IN (:boIds)")
                .setParameter("boIds", Arrays.asList(boIds))
                .list();

        // One slot per input id; a slot stays null when the query returned no row for that id.
        Long[] consumedKbList = new Long[boIds.length];
        Map<Long, Long> foundBoIdToConsumed = new HashMap<>(result.size());

        result.forEach(object -> {
            Object[] o = (Object[]) object;
            long consumedKb;
            // The left joins yield a null consumed value when there are no stats and a null
            // storage type when there is no repository; either case gives NO_DATA.
            if (o.length == 3 && o[1] != null && o[2] != null) {
                // The consumed figure is divided by 1024 with integer division, so 1536 becomes 1.
                // A forever-incremental repository gives NO_DATA whatever the figure.
                consumedKb = o[2] == BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL ? CommonConstants.NO_DATA :
                        (DaoUtils.asLong(o, 1) / 1024);
            } else {
                consumedKb = CommonConstants.NO_DATA;
            }
            foundBoIdToConsumed.put(DaoUtils.asLong(o, 0), consumedKb);
        });

        // Results are placed back by position, so a duplicated input id gets the same value in
        // each of its slots. For input [5, 9, 5], where only 5 has stats of 2048 and a
        // non-forever-incremental repository, the output is [2, null, 2].
        for (int i = 0; i < boIds.length; i++) {
            Long boId = boIds[i];
            Long consumed = foundBoIdToConsumed.get(boId);
            consumedKbList[i] = consumed;
        }

        return consumedKbList;
    }
}
