/*
 * Lists and counts discovery items on PostgreSQL through native SQL over a union of subqueries,
 * one per integration, each built from the request's search text. Listing wraps that union in a
 * query that numbers rows with row_number() in the requested order, then keeps the rows between
 * :start and :end. The end is capped by a total from countDiscoveryItems, so the count is expected
 * to run first. A positional transformer turns each row into a partly filled DTO.
 */
package com.company.product.services.inventory.mining.integration.postgresql;

import com.company.product.services.inventory.mining.InventoryMiningDao;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.stereotype.Repository;

@Repository
public class PostgreSqlInventoryMiningDao extends InventoryMiningDao {

    /**
     * The %s receives the full ORDER BY clause, so rownum follows the same order as the outer
     * sort.
     */
    private final static String SELECT_DISCOVERY_ITEMS_TEMPLATE = "Select * from ("
            + "SELECT id as id, name as name, MASTERTENANTVID as MASTERTENANTVID, TYPE as TYPE, itemTypeDisplay, row_number() OVER (ORDER BY %s) as rownum FROM ";


    private String buildFromClause(GetDiscoveryItemListRequest request) {
        // Each subquery is joined with UNION_ALL into a single derived table.
        List<String> subQueries = integrations.values().stream().map(item -> item.buildQuery(request.getSearchText())).collect(Collectors.toList());
        return String.join(UNION_ALL, subQueries);
    }

    @Override
    public List<DiscoveryItemMiningDto> getDiscoveryItems(final GetDiscoveryItemListRequest request, final long totalCount) {

        final String safeSort = resolveSafeSort(request);
        // Falls back to descending when the request or its filter is absent.
        final boolean asc = request != null && request.getFilter() != null && request.getFilter().getSortAsc();

        // Adding id as a tiebreaker keeps row numbers stable across pages when sort values are
        // equal, for example "name ASC, id".
        final String orderBy = safeSort + (asc ? " ASC" : " DESC") + ", id";
        StringBuilder queryBuilder = new StringBuilder(String.format(PostgreSqlInventoryMiningDao.SELECT_DISCOVERY_ITEMS_TEMPLATE, orderBy)).append(" ( ")
                .append(buildFromClause(request)).append(" ) as sub_select ")
                .append(" order by ").append(orderBy).append(" ) as results ")
                .append("WHERE rownum > :start AND rownum <= :end ORDER BY rownum ");
            Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        // :searchText is bound only when the search text is not blank.
        if (request != null && StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }

        nativeQuery.setParameter("start", request.getFilter() != null ? request.getFilter().getStart() : 0);
        // Rows are numbered from 1, so start 20 and count 10 with a total of 25 give an end of
        // min(25, 30) = 25, returning rows 21 to 25.
        nativeQuery.setParameter("end", request.getFilter() != null
                ? Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()) : totalCount);

        return nativeQuery.setResultTransformer(new DiscoveryItemInfoTransformer()).list();
    }

    @Override
    public long countDiscoveryItems(final GetDiscoveryItemListRequest request) {
        StringBuilder queryBuilder = new StringBuilder("SELECT COUNT(*) FROM ").append(" ( ")
                .append(buildFromClause(request)).append(" ) as counting ");

        Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        if (StringUtils.isNotBlank(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }

        // COUNT(*) yields one row; a BigInteger result is narrowed to long, and any other result
        // is cast as Integer.
        Object o = nativeQuery.list().get(0);
        return  o instanceof BigInteger ? ((BigInteger) o).longValue() : (Integer) o;
    }

    /**
     * Reads columns by position (id, name, MASTERTENANTVID, TYPE, itemTypeDisplay) and ignores
     * rownum.
     */
    private class DiscoveryItemInfoTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            // String.valueOf turns a null itemTypeDisplay into the text "null" and not a null
            // reference.
            return new DiscoveryItemMiningDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : (Long) tuple[0])
                    .setName((String) tuple[1])
                    .setMasterVid((String) tuple[2])
                    .setType((String) tuple[3])
                    .setItemTypeDisplay(String.valueOf(tuple[4]));
        }

        @Override
        public List transformList(List list) {
            // Rows are already DTOs, so the list is returned unchanged.
            return list;
        }
    }
}
