/*
 * Reads mailbox names for a list of mailbox GUIDs with a single native SQL query on the
 * office365_ExchangeMailboxes table. It runs in the current Hibernate session inside a read-only
 * Spring transaction and returns one guid/name pair per matching row.
 */
package com.company.product.hypervisors.office365.discovery.core.dao;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.NN;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ExchangeMailboxDao {
    @Autowired
    protected SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public List<Pair<String, String>> getNamesByGuids(@NN List<String> guids) {
        // GUIDs that match no row are simply missing from the result. The query has no ORDER BY,
        // so the row order need not follow the input list.
        String sQuery = "SELECT em.guid, em.name FROM office365_ExchangeMailboxes em WHERE em.guid IN (:guids)";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery).setParameterList("guids", guids);
        List dataList = nativeQuery.list();
        List<Pair<String, String>> rs = new ArrayList<Pair<String, String>>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            Object o = dataList.get(i);
            // Each row is an Object[] in SELECT order: index 0 is the guid and index 1 is the
            // name. For example, the row ("g1", "Mailbox A") becomes the pair (g1, Mailbox A).
            Object[] chunk = (Object[]) o;
            rs.add(new ImmutablePair(chunk[0].toString(), chunk[1].toString()));
        }
        return rs;
    }
}
