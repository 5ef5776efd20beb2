/*
 * Repository that lists and counts discovery items across every hypervisor type with Hibernate
 * native SQL. One subselect per registered builder is joined with UNION ALL, then wrapped either
 * in a COUNT or in a sorted, rownum-numbered query filtered to a page window. getDiscoveryItems
 * takes a totalCount, such as the one countDiscoveryItems returns, to cap the page end. Rows are
 * mapped by position into DiscoveryItemMiningDto by an inner transformer. The sort column is
 * checked against a sortable map before it is concatenated into the SQL.
 */
package com.company.product.services.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.inventory.mining.InventoryAwsQueryBuilder;
import com.company.product.hypervisors.azure.inventory.mining.InventoryAzureQueryBuilder;
import com.company.product.hypervisors.backblaze.inventory.mining.InventoryBackblazeQueryBuilder;
import com.company.product.hypervisors.hpe3par.inventory.mining.InventoryHpe3ParQueryBuilder;
import com.company.product.hypervisors.hyperv.inventory.mining.InventoryHypervQueryBuilder;
import com.company.product.hypervisors.nas.inventory.mining.InventoryNasQueryBuilder;
import com.company.product.hypervisors.netapp.inventory.mining.InventoryNetAppQueryBuilder;
import com.company.product.hypervisors.nimble.inventory.mining.InventoryHpeNimbleQueryBuilder;
import com.company.product.hypervisors.nutanix.inventory.mining.InventoryNutanixQueryBuilder;
import com.company.product.hypervisors.office365.inventory.mining.InventoryOffice365QueryBuilder;
import com.company.product.hypervisors.oraclerman.inventory.mining.InventoryOracleRmanQueryBuilder;
import com.company.product.hypervisors.physical.inventory.mining.InventoryPhysicalQueryBuilder;
import com.company.product.hypervisors.proxmox.inventory.mining.InventoryProxmoxQueryBuilder;
import com.company.product.hypervisors.s3compatible.inventory.mining.InventoryS3CompatibleQueryBuilder;
import com.company.product.hypervisors.vcloud.inventory.mining.InventoryVcloudQueryBuilder;
import com.company.product.hypervisors.vmware.inventory.mining.InventoryVmwareQueryBuilder;
import com.company.product.hypervisors.wasabi.inventory.mining.InventoryWasabiQueryBuilder;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;
import com.company.product.services.inventory.mining.filter.InventoryDiscoveryItemFilter;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.utils.CollectionUtils;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class InventoryMiningDao implements InventoryMiningIntegration {

    protected String UNION_ALL = " UNION ALL ";

    protected static final String ORDER_BY = " order by ";

    protected static final String DEFAULT_SORT = "name";

    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    /**
     * Opens three nested selects. The innermost wraps the union, and the middle one numbers the
     * ordered rows as r__. getDiscoveryItems appends the closing parentheses and the window
     * filter.
     */
    protected static final String SELECT_DISCOVERY_ITEMS_TEMPLATE = "Select * " +
            "from (SELECT id, name, MASTERTENANTVID, TYPE, itemTypeDisplay, rownum r__ FROM (SELECT * FROM ";

    protected static final String COUNT_DISCOVERY_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";

    /**
     * Static registry built once at class load, with one builder per hypervisor type. Each builder
     * contributes one subselect to every query, so a new type is covered only after it is added
     * here.
     */
    protected static Map<CommonConstants.HvType, InventoryHypervisorQueryBuilder> integrations = CollectionUtils.map(
            CommonConstants.HvType.AWS, new InventoryAwsQueryBuilder(),
            CommonConstants.HvType.HPE3PAR, new InventoryHpe3ParQueryBuilder(),
            CommonConstants.HvType.HPE_NIMBLE, new InventoryHpeNimbleQueryBuilder(),
            CommonConstants.HvType.NETAPP, new InventoryNetAppQueryBuilder(),
            CommonConstants.HvType.HYPERV, new InventoryHypervQueryBuilder(),
            CommonConstants.HvType.NAS, new InventoryNasQueryBuilder(),
            CommonConstants.HvType.NUTANIX, new InventoryNutanixQueryBuilder(),
            CommonConstants.HvType.OFFICE365, new InventoryOffice365QueryBuilder(),
            CommonConstants.HvType.ORACLERMAN, new InventoryOracleRmanQueryBuilder(),
            CommonConstants.HvType.PHYSICAL, new InventoryPhysicalQueryBuilder(),
            CommonConstants.HvType.VCLOUD, new InventoryVcloudQueryBuilder(),
            CommonConstants.HvType.VMWARE, new InventoryVmwareQueryBuilder(),
            CommonConstants.HvType.WASABI, new InventoryWasabiQueryBuilder(),
            CommonConstants.HvType.AZURE, new InventoryAzureQueryBuilder(),
            CommonConstants.HvType.BACKBLAZE, new InventoryBackblazeQueryBuilder(),
            CommonConstants.HvType.S3_COMPATIBLE, new InventoryS3CompatibleQueryBuilder(),
            CommonConstants.HvType.PROXMOX, new InventoryProxmoxQueryBuilder()
            );

    private String buildFromClause(final GetDiscoveryItemListRequest request) {
        // Every builder gets the same search text, so the :searchText placeholder appears in all
        // subselects or in none of them.
        final List<String> subQueries = integrations.values().stream()
                .map(item -> item.buildQuery(request.getSearchText()))
                .collect(Collectors.toList());
        return String.join(UNION_ALL, subQueries);
    }

    @Override
    public List<DiscoveryItemMiningDto> getDiscoveryItems(final GetDiscoveryItemListRequest request, final long totalCount) {
        // The sort column is checked first because it is concatenated into the SQL rather than
        // bound as a parameter.
        final String safeSort = resolveSafeSort(request);
        // Ascending only when a filter exists and asks for it; otherwise the order is descending.
        final boolean asc = request != null && request.getFilter() != null
                && request.getFilter().getSortAsc();

        // Produces Select * from (SELECT ..., rownum r__ FROM (SELECT * FROM ( union ) order by
        // col DIR ) ) as results WHERE r__ > :start AND r__ <= :end ORDER BY r__. Rows are
        // numbered after sorting, which keeps the page window consistent with the chosen order.
        final StringBuilder queryBuilder = new StringBuilder(SELECT_DISCOVERY_ITEMS_TEMPLATE)
                .append(" ( ").append(buildFromClause(request)).append(" ) ")
                .append(ORDER_BY).append(safeSort).append(asc ? " ASC" : " DESC")
                .append(" ) ) as results ")
                .append("WHERE r__ > :start AND r__ <= :end ORDER BY r__ ");

        final Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

        // Binds the parameter under the same non-blank check the builders use to emit the
        // placeholder, so it is set exactly when the SQL contains it.
        if(request != null && StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }

        nativeQuery.setParameter("start", request.getFilter() != null ? request.getFilter().getStart() : 0);
        // Example: start 20, count 10 and totalCount 25 give end min(25, 30) = 25, so rows r__ 21
        // to 25 come back. With no filter, start is 0 and end is totalCount, which returns every
        // row.
        nativeQuery.setParameter("end", request.getFilter() != null
                ? Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()) : totalCount);

        // Each row becomes a DiscoveryItemMiningDto through the positional transformer below.
        return nativeQuery.setResultTransformer(new DiscoveryItemInfoTransformer()).list();
    }

    @Override
    public long countDiscoveryItems(final GetDiscoveryItemListRequest request) {
        final StringBuilder queryBuilder =
                new StringBuilder(COUNT_DISCOVERY_ITEMS_TEMPLATE).append(" ( ")
                .append(buildFromClause(request)).append(" ) as counting ");
        final Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        if(StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }

        // A COUNT query yields one row with one value, so only the first element is read.
        final Object o = nativeQuery.list().get(0);

        // The count arrives as BigInteger or as Integer depending on the driver, and both are
        // widened to long.
        return o instanceof BigInteger ? ((BigInteger)o).longValue() : (Integer)o;
    }

    /**
     * Maps each row by column position, in the order fixed by SELECT_DISCOVERY_ITEMS_TEMPLATE: id,
     * name, MASTERTENANTVID, TYPE, itemTypeDisplay. The trailing r__ column is ignored.
     */
    private class DiscoveryItemInfoTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {

            return new DiscoveryItemMiningDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger)tuple[0]).longValue() : ((Long)tuple[0]).longValue())
                    .setName((String) tuple[1])
                    .setMasterVid((String) tuple[2])
                    .setType((String) tuple[3])
                    .setItemTypeDisplay(String.valueOf(tuple[4]));
        }

        @Override
        public List transformList(List collection) {
            // Leaves the transformed rows as they are, in query order.
            return collection;
        }
    }

    protected String resolveSafeSort(final GetDiscoveryItemListRequest request) {
        // A missing request, missing filter or blank sort value falls back to ordering by name.
        if (request == null || request.getFilter() == null) return DEFAULT_SORT;
        final String raw = request.getFilter().getSort();
        if (StringUtils.isBlank(raw)) return DEFAULT_SORT;
        final String candidateLower = raw.trim().toLowerCase();
        // The trimmed, lowercased value is checked against InventoryDiscoveryItemFilter's sortable
        // map by FilterUtils, with DEFAULT_SORT as the fallback. For example, " Name " is checked
        // as "name".
        return FilterUtils.validateAndResolveSortColumn(InventoryDiscoveryItemFilter.getSortableMap(), candidateLower, DEFAULT_SORT);
    }
}
