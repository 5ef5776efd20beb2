/*
 * Reads savepoint records through the Hibernate session bound to the current context. Item-based
 * lookups split the item VID with InventoryTypeService.fromVid into a type name and a numeric id.
 * resolveSavepointColumnName then asks the SavepointProcessingIntegration for that type which
 * Savepoint column holds the id, and the id is bound against that column. Most lookups sort by
 * creation time and keep only the first row, which yields the newest savepoint or the nearest
 * later one. getSavePointPageIndex builds a native SQL query from filter criteria and works out
 * which page of that listing holds one savepoint.
 */
package com.company.product.services.savepoint.core.dao;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.val;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Holds no state of its own beyond the two injected collaborators, and never opens a session
 * itself, so every call needs a session already bound by the surrounding transaction.
 */
@Repository
public class SavepointDao {

  /**
   * Every query in the class comes from getCurrentSession on this factory.
   */
  @Autowired
  protected SessionFactory sessionFactory;

  /**
   * Used only to find the integration that names the savepoint column for an item type.
   */
  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  /**
   * Returns the newest savepoint of the item whose check state is outside
   * getFederatedRepositoryInvalidStates, or null. The column name is joined into the query text
   * rather than bound, because query parameters can only carry values; its value comes from the
   * integration lookup.
   */
  public Savepoint getLatestSavepoint(String itemVid) {
    Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);

    String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.checkState NOT IN (:checkStates) ORDER BY sp.created DESC")
        .setParameter("id", vidInfo.getTwo())
        .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    // setMaxResults(1) leaves at most one element, so an empty list means the item has no valid
    // savepoint.
    List<Savepoint> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  @Data
  public static class SavepointSizeInfo {

    private final long sizeKb;

  }

  /**
   * Unlike getLatestSavepoint, this runs native SQL against the Savepoints table and applies no
   * check-state filter, so the newest savepoint counts even in an invalid state. Its disk
   * capacities are then summed in a second query.
   */
  public SavepointSizeInfo getLatestSavepointSizeInfo(String itemVid) {
    Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);

    String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

    NativeQuery<Object[]> query = sessionFactory.getCurrentSession()
        .createNativeQuery(
            "SELECT id, fullSize FROM Savepoints sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC")
        .setParameter("id", vidInfo.getTwo())
        .setMaxResults(1).setReadOnly(true).setCacheable(true);

    val list = query.list();
    Object[] result = list.isEmpty() ? null : list.get(0);

    // Stays NO_DATA when there is no savepoint row, when its id is null, or when no disk sum is
    // recorded and fullSize is null or not positive.
    long sizeKb = CommonConstants.NO_DATA;
    if (result != null) {
      // Columns are cast through Number because native queries return whatever numeric class the
      // JDBC driver chooses for them.
      val savepointId = result[0] == null ? null : ((Number) result[0]).longValue();
      val fullSize = result[1] == null ? null : ((Number) result[1]).longValue();
      if (savepointId != null) {
        // SUM always yields one row, whose value is null when the savepoint has no disk rows; that
        // null is why the result is checked below.
        NativeQuery<BigDecimal> diskQuery = sessionFactory.getCurrentSession()
            .createNativeQuery("SELECT SUM(capacityInKb) FROM SavepointDisks sd WHERE sd.SavepointId = :id")
            .setParameter("id", savepointId)
            .setReadOnly(true).setCacheable(true);

        val diskList = diskQuery.list();
        final Long diskCapacityKbSum;
        if (!diskList.isEmpty() && diskList.get(0) != null) {
          BigDecimal bigNumber = diskList.get(0);
          diskCapacityKbSum = bigNumber.longValue();
        } else {
          diskCapacityKbSum = null;
        }

        // fall back to the full size (bytes) only when no disk capacity is recorded
        if ((diskCapacityKbSum == null || diskCapacityKbSum == 0) && fullSize != null && fullSize > 0) {
          // Integer division truncates, so a fullSize of 1,500 bytes gives 1 KB and 1,000 bytes
          // gives 0.
          sizeKb = fullSize / 1024;
        } else if (diskCapacityKbSum != null) {
          sizeKb = diskCapacityKbSum;
        }
      }
    }
    return new SavepointSizeInfo(sizeKb);
  }

  /**
   * Same filter and ordering as getLatestSavepoint, but it selects only the id and does not load
   * the entity. It returns null when nothing matches.
   */
  public Long getLatestSavepointId(String itemVid) {
    Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);

    String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "select id FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.checkState NOT IN (:checkStates) ORDER BY sp.created desc")
        .setParameter("id", vidInfo.getTwo())
        .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    List<Long> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Like getLatestSavepointSizeInfo, this reads the newest row of any check state. The fullSize
   * column is read as BigInteger and narrowed with longValue.
   */
  public Long getFullSizeFromLatestSavepoint(String itemVid) {
    Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);

    String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

    NativeQuery<BigInteger> query = sessionFactory.getCurrentSession()
        .createNativeQuery("SELECT fullSize FROM Savepoints sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC")
        .setParameter("id", vidInfo.getTwo())
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    List<BigInteger> list = query.list();
    return list.isEmpty() ? null : list.get(0).longValue();
  }

  /**
   * Skips VID resolution: the caller passes the column name and id directly. The column name is
   * joined into the query text, so it must name a mapped Savepoint property. Unlike the item
   * lookups, checkStates here lists the states to include.
   */
  public Savepoint getLatestAvailableSavepointOfVmByStates(
      Long id,
      String columnName,
      @N List<Savepoint.CHECK_STATE> checkStates
  ) {
    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.checkState in (:checkStates) order by sp.created desc")
        .setParameter("id", id)
        .setParameterList("checkStates", checkStates)
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    List<Savepoint> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Matches the item column and the uuid together. With no ORDER BY, the query does not decide
   * which row comes first if several match.
   */
  public Savepoint getSavepoint(String itemVid, String savepointUuid) {
    Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);

    String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

    Query query = sessionFactory.getCurrentSession()
        .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.uuid = :uuid")
        .setParameter("id", vidInfo.getTwo())
        .setParameter("uuid", savepointUuid)
        .setReadOnly(true).setCacheable(true);
    List<Savepoint> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Lists every savepoint of the item, newest first and with no check-state filter. The anonymous
   * transformer turns each tuple into a ShortSavepointInfo whose id is re-encoded as a
   * SAVEPOINT-type VID.
   */
  public List<ShortSavepointInfo> getBasicSavepointInfo(String itemVid) {
    Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);

    String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());

    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "SELECT id, name, uuid, hwVersion, hwUuid, created FROM Savepoint sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC")
        .setParameter("id", vidInfo.getTwo())
        .setResultTransformer(new ResultTransformer() {
          // Tuple indexes follow the SELECT list order (id, name, uuid, hwVersion, hwUuid,
          // created), so reordering that list means changing these indexes. A null hwVersion is
          // passed through as null.
          @Override
          public Object transformTuple(Object[] tuple, String[] aliases) {
            return new ShortSavepointInfo(
                InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, ((Number) tuple[0]).longValue()),
                (String) tuple[1],
                (String) tuple[2],
                tuple[3] == null ? null : ((Number) tuple[3]).longValue(),
                (String) tuple[4],
                (DateTime) tuple[5]);
          }

          // Returns the transformed tuples unchanged.
          @Override
          public List transformList(List collection) {
            return collection;
          }
        }).setReadOnly(true).setCacheable(true);
    return query.list();
  }

  /**
   * Selects savepoints that belong to a backup object and were created within the range; both ends
   * are included because the query uses >= and <=. A null consumed value is reported as 0.
   */
  public List<ConsumedSavepointInfo> getBackupObjectSavepointConsumedInfo(DateTime start, DateTime finish) {
    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "SELECT id, consumed, created FROM Savepoint WHERE backupObjectSavepointId IS NOT null AND created >= :start AND created <= :finish")
        .setParameter("start", start)
        .setParameter("finish", finish)
        .setResultTransformer(new ResultTransformer() {
          @Override
          public Object transformTuple(Object[] tuple, String[] aliases) {
            return new ConsumedSavepointInfo(
                ((Number) tuple[0]).longValue(),
                tuple[1] == null ? 0 : ((Number) tuple[1]).longValue(),
                (DateTime) tuple[2]
            );
          }

          @Override
          public List transformList(List collection) {
            return collection;
          }
        }).setReadOnly(true).setCacheable(true);
    return query.list();
  }

  /**
   * Returns savepoints whose expiration date is set and at or before dateTime, oldest first. The
   * date is bound with the custom Hibernate type from PlatformConstants, and results bypass the
   * query cache.
   */
  public List<Savepoint> getExpiredSavepointsOlderThan(DateTime dateTime) {
    org.hibernate.Query query = sessionFactory.getCurrentSession()
        .createQuery(" FROM Savepoint sp WHERE "
            + "sp.expirationDate is not null and sp.expirationDate <= :expirationDate "
            + " GROUP BY sp.id, sp.backupObjectSavepointId "
            + "ORDER BY sp.created ASC ")
        .setParameter("expirationDate", dateTime,
            sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
        .setReadOnly(true).setCacheable(false);
    return query.list();
  }

  /**
   * Returns the earliest valid savepoint of the backup object created strictly after the given
   * time. For savepoints created at 10:00, 11:00 and 12:00 with created at 11:00, ascending order
   * plus setMaxResults(1) yields the 12:00 one.
   */
  public Savepoint getPreviousSavepoint(long boId, DateTime created) {
    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.checkState NOT IN (:checkStates) AND sp.created > :created order by sp.created asc")
        .setParameter("boId", boId)
        .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
        .setParameter("created", created,
            sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    List<Savepoint> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Same search as the two-argument overload, but also restricted to savepoints whose
   * actualRepositoryId equals the given one.
   */
  public Savepoint getPreviousSavepoint(long boId, long actualRepositoryId, DateTime created) {
    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.actualRepositoryId  = :actualRepositoryId AND sp.checkState NOT IN (:checkStates) AND sp.created > :created order by sp.created asc")
        .setParameter("boId", boId)
        .setParameter("actualRepositoryId", actualRepositoryId)
        .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
        .setParameter("created", created,
            sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    List<Savepoint> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Maps the type name to its TypeInfo, then looks up the registered
   * SavepointProcessingIntegration keyed by that type's hypervisor type. The column name that
   * integration returns for the VID is joined into the callers' query text.
   */
  public String resolveSavepointColumnName(String itemVid, String typeName) {
    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(typeName);
    SavepointProcessingIntegration integration = integrationLocatorService
        .getIntegrations(SavepointProcessingIntegration.class)
        .get(typeInfo.getHvType());
    return integration.getSavepointColumnName(itemVid);
  }

  /**
   * Newest savepoint of the backup object whose check state is in the list and whose removal state
   * equals the given one exactly; null when none matches.
   */
  public Savepoint getLatestAvailableSavepoint(@N Long boId, @N List<Savepoint.CHECK_STATE> checkStates,
                                               @N Savepoint.REMOVAL_STATE removalState) {
    Query query = sessionFactory.getCurrentSession()
        .createQuery(
            "FROM Savepoint sp WHERE " +
                "sp.backupObjectSavepointId = :boId AND sp.checkState in "
                + "(:checkStates) AND sp.removalState = :removalState order by sp.created desc")
        .setParameter("boId", boId)
        .setParameter("removalState", removalState)
        .setParameterList("checkStates", checkStates)
        .setMaxResults(1).setReadOnly(true).setCacheable(true);
    List<Savepoint> list = query.list();
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Returns the zero-based page index of the savepoint in the filtered, sorted listing, with
   * filter.getCount() rows per page. Returns null when the savepoint is not in the filtered set.
   */
  public Integer getSavePointPageIndex(@N Long savepointId, Filter filter) {
    StringBuilder queryBuilder =
        new StringBuilder(
            "select sp.id as id from Savepoints as sp ");

    StringBuilder whereClausesBuider = new StringBuilder();
    Map<String, Object> paramMap = new HashMap<>();

    // Each criterion adds one condition. The first is prefixed WHERE and the rest AND, and a
    // filter name with no case here throws FeatureNotSupportedException.
    for (FilterCriterion criterion : filter.getCriteria()) {
      val fieldValue = criterion.getValue();
      List<Object> fieldValues = criterion.getValues();

      val filterName = SavepointFilter.getByValue(criterion.getName());
      switch (filterName) {
        case NAME:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("lower(sp.name) like :name ");
          // Matches a case-insensitive substring: the value "Daily" is bound as "%daily%".
          paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
          break;
        case BO_ID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.backupObjectSavepointId = :backupObjectSavepointId ");
          paramMap.put("backupObjectSavepointId", fieldValue);
          break;

        case DATE:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.created >= :start and sp.created <= :finish ");
          // DATE needs two values, start then finish. Both are bound as epoch milliseconds, and
          // both ends are included.
          paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
          paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
          break;
        case AMIID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          // These VM-savepoint cases all bind the parameter name vmId. A filter carrying two of
          // them therefore binds both conditions to the value put last into paramMap.
          whereClausesBuider.append("sp.amiId = :vmId ");
          paramMap.put("vmId", fieldValue);
          break;
        case VMWAREVMSAVEPOINTID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.vmwareVmSavepointId = :vmId ");
          paramMap.put("vmId", fieldValue);
          break;
        case VCLOUDVMSAVEPOINTID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.vcloudVmSavepointId = :vmId ");
          paramMap.put("vmId", fieldValue);
          break;
        case VCLOUDVAPPSAVEPOINTID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.vcloudVappSavepointId = :vmId ");
          paramMap.put("vmId", fieldValue);
          break;
        case HYPERVVMSAVEPOINTID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.hypervVmSavepointId = :vmId ");
          paramMap.put("vmId", fieldValue);
          break;
        case NUTANIXVMSAVEPOINTID:
          if (whereClausesBuider.toString().isEmpty()) {
            whereClausesBuider.append("WHERE ");
          } else {
            whereClausesBuider.append("AND ");
          }
          whereClausesBuider.append("sp.nutanixVmSavepointId = :vmId ");
          paramMap.put("vmId", fieldValue);
          break;
        default:
          throw new FeatureNotSupportedException("unsupported filter: " + filterName);

      }

    }
    // With no criteria, no WHERE clause is added and every savepoint is numbered.
    if (!whereClausesBuider.toString().isEmpty()) {
      queryBuilder.append(whereClausesBuider.toString());
    }

    // Only the first requested sort is used, defaulting to created. It is checked against
    // SavepointFilter's sortable map, with DEFAULT_SORT_COLUMN as the fallback argument, before
    // being joined into the SQL.
    String requestedSort = filter.getSorts().isEmpty() ? "created" : filter.getSorts().get(0);
    String safeSortColumn = FilterUtils.validateAndResolveSortColumn(SavepointFilter.getSortableMap(), requestedSort, DEFAULT_SORT_COLUMN);

    queryBuilder.append("order by sp.");
    queryBuilder.append(safeSortColumn).append(" ");
    // The sort direction also comes from the filter's first sort.
    queryBuilder.append(filter.getFirstSortAscAttribute() ? "asc " : "desc ");


    // Pages are counted from the row number inside the filtered, sorted inner query, less one,
    // divided by the page size. With integer division, row 45 at 20 per page gives 2. The row
    // numbers are taken before the outer filter keeps only the row of the requested savepoint.
    String sQuery = "select ((numbered.rn - 1) / :pageCount) from (select ids.id as id, row_number() over () as rn from (" + queryBuilder + ") as ids) as numbered where numbered.id = :savepointId";

    // pageCount and savepointId are bound here; the criteria values collected in paramMap are
    // bound in the loop below.
    NativeQuery nativeQuery = sessionFactory.getCurrentSession()
        .createSQLQuery(sQuery)
        .setParameter("pageCount", filter.getCount())
        .setParameter("savepointId", savepointId);

    for (Map.Entry<String, Object> map : paramMap.entrySet()) {
      nativeQuery.setParameter(map.getKey(), map.getValue());
    }

    // The outer filter on id leaves at most one row for a unique id. No row means the savepoint is
    // not in the filtered set, and null is returned.
    Number result = (Number) nativeQuery.uniqueResult();
    return result != null ? result.intValue() : null;
  }

  /**
   * Returns every savepoint in the given removal state, oldest first, with results kept out of the
   * query cache.
   */
  public List<Savepoint> getSavepointsByRemovalState(Savepoint.REMOVAL_STATE removalState) {
    org.hibernate.Query query = sessionFactory.getCurrentSession()
        .createQuery(" FROM Savepoint sp WHERE "
            + "sp.removalState = :removalState "
            + " GROUP BY sp.id, sp.backupObjectSavepointId "
            + "ORDER BY sp.created ASC ")
        .setParameter("removalState", removalState)
        .setReadOnly(true).setCacheable(false);
    return query.list();
  }


  /**
   * Fallback given to validateAndResolveSortColumn; it matches the created default used when the
   * filter requests no sort.
   */
  private static final String DEFAULT_SORT_COLUMN = "created";
}
