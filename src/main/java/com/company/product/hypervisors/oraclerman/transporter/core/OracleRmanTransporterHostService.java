/*
 * Answers which transporter hosts serve a discovery item, and which items a host serves, both read
 * from each host's Oracle RMAN deployment info. Lookups by item load every host that has this info
 * and scan each host's item list by id. Lookups by host reattach the host and its items inside a
 * read closure of the resolver. Every failure, whatever its type, is wrapped in
 * OracleRmanTransporterHostServiceException, and the single-result methods return the first list
 * entry or null.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the transporters installed on the hosts of Oracle databases (the transporters whose Oracle
 * RMAN deployment info lists the discovery item) and the other way round.
 */
@Service
public class OracleRmanTransporterHostService {

    /**
     * The resolver serves the host query, the read closure and the reattaching of detached
     * entities.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The transporters that serve the discovery item, each once.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            List<TransporterHost> result = new ArrayList<>();
            // The query already drops hosts without deployment info, but the null checks below
            // still guard a null item list.
            for (TransporterHost th : getOracleRmanTransporters()) {
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getDiscoveryItems() != null) {
                    for (OracleRmanDiscoveryItem item : deploymentInfo.getDiscoveryItems()) {
                        // Ids are compared with equals, so an item with a null id throws and the
                        // error is wrapped. The break adds a host only once even when it lists the
                        // item twice.
                        if (item.getId().equals(di.getId())) {
                            result.add(th);
                            break;
                        }
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * The transporter that serves the discovery item, or null when there is none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        List<TransporterHost> transporters = getTransportersByDi(di);
        // With several matches, the first in query order wins; with no match the result is null.
        return transporters.isEmpty() ? null : transporters.get(0);
    }

    /**
     * The discovery items that the transporter serves, read in their own session; empty for a
     * transporter without Oracle RMAN deployment info.
     */
    public List<OracleRmanDiscoveryItem> getDiscoveryItems(final TransporterHost th) throws OracleRmanTransporterHostServiceException {
        try {
            // The read runs inside the resolver's closure, so the host passed in is reattached
            // before its deployment info is read.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    TransporterHost localTh = gr.reattach(th);
                    List<OracleRmanDiscoveryItem> items = new ArrayList<>();
                    OracleRmanDeploymentInfo deploymentInfo = localTh.getOracleRmanDeploymentInfo();
                    if (deploymentInfo != null && deploymentInfo.getDiscoveryItems() != null) {
                        for (OracleRmanDiscoveryItem item : deploymentInfo.getDiscoveryItems()) {
                            // Each item is reattached as it is copied into the new list that is
                            // returned.
                            items.add(gr.reattach(item));
                        }
                    }
                    // Unchecked cast of the item list to the closure's generic result, which
                    // readAndReturn hands back to the caller.
                    return (T) items;
                }
            });
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * The first discovery item the transporter serves, or null when it serves none.
     */
    public OracleRmanDiscoveryItem getFirstDiscoveryItem(final TransporterHost th) throws OracleRmanTransporterHostServiceException {
        List<OracleRmanDiscoveryItem> items = getDiscoveryItems(th);
        // An empty list gives null; otherwise the result is the first item in the host's stored
        // order.
        return items.isEmpty() ? null : items.get(0);
    }

    private List<TransporterHost> getOracleRmanTransporters() {
        // The query filters on the deployment info field being set, so hosts without it never
        // reach the scan.
        Filter filter = Filter.create(FilterCriterion.create(TransporterHost.ORACLE_RMAN_DEPLOYMENT_INFO_FIELD, FilterCriterion.TYPE.NOT_NULL));
        return gr.getList(TransporterHost.class, filter).getList();
    }
}
