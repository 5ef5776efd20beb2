/*
 * Stores Proxmox pools per discovery item through GenericResolver, lists and deletes them, and
 * creates or updates one pool from pool data read from the Proxmox API. discover keys each pool by
 * the API pool id, which it uses as both uuid and name, so a rerun updates the existing row
 * instead of adding another. refresh reattaches a stored pool, opens a ProxmoxService to its
 * item's host, fetches that pool and passes it to discover. The lookups, the delete and discover
 * wrap any Throwable in ProxmoxDiscoveryServiceException, while refresh only logs errors and still
 * returns the pool.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.PoolDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetPoolResponse;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "ProxmoxResourcePoolService")
public class PoolService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<ProxmoxPool> getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            // Read-only query for every pool whose discoveryItem is di, ordered by the NAME_ASC_CI
            // restriction.
            return gr.getMultipleByAttribute(ProxmoxPool.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        }
        catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<ProxmoxPool> getByDiscoveryItem(ProxmoxDiscoveryItem di, String filter)
            throws ProxmoxDiscoveryServiceException {
        try {
            // Adds a second attribute pair that matches "name" against filter; how the match is
            // made is left to GenericResolver.
            return gr.getMultipleByAttribute(ProxmoxPool.class, Restriction.NAME_ASC_CI, "discoveryItem", di, "name", filter);
        }
        catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public void removeByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            // A null restriction with only the discoveryItem pair removes every pool stored for
            // di.
            gr.removeByAttribute(ProxmoxPool.class, null, "discoveryItem", di);
        }
        catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public List<ProxmoxPool> getByUuid(ProxmoxDiscoveryItem di, String uuid) throws ProxmoxDiscoveryServiceException {
        try {
            // Returns a list rather than one pool so that discover can count the matches and
            // refuse duplicates.
            return gr.getMultipleByAttribute(ProxmoxPool.class, null, "discoveryItem", di, "uuid", uuid);
        }
        catch (Throwable e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxPool discover(PoolDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            Pool proxmoxPool = request.getPool();
            RefreshContext context = request.getRefreshContext();
            ProxmoxDiscoveryItem di = context.getDiscoveryItem();

            // The pool id serves as the display name here and as the uuid just below, so both
            // always hold the same value.
            String name = proxmoxPool.getPoolId();
            alerter.l7info(Options.prefixedBy(di), "proxmox.services.pool.start", name, proxmoxPool.toString());

            String uuid = proxmoxPool.getPoolId();
            List<ProxmoxPool> storageList = getByUuid(di, uuid);
            ProxmoxPool pool;
            // Zero matches creates a new pool stamped with the context time as added; one match
            // reuses it; two or more throw, so each uuid stays unique within a discovery item.
            if (storageList.isEmpty()) {
                pool = new ProxmoxPool().setUuid(uuid).setDiscoveryItem(di).setAdded(context.getTimestamp());
            }
            else if (storageList.size() == 1)
                pool = storageList.get(0);
            else {
                throw new ProxmoxDiscoveryServiceException(
                        Lang.get("proxmox.services.pool.duplicate.uuid", uuid));
            }
            // Runs on every discovery, so a pool earlier marked NOT_FOUND returns to NORMAL once
            // the API reports it again.
            pool.setName(name).setUpdated(context.getTimestamp()).setCondition(Hierarchical.CONDITION.NORMAL);
            // The save and the end log run inside the gr.write callback, so the end message is
            // logged only after save returns without error.
            gr.write(() -> {
                gr.save(pool);
                alerter.l7info(Options.prefixedBy(di), "proxmox.services.pool.end", name, pool.toString());
            });
            return pool;
        }
        catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxPool refresh(ProxmoxPool proxmoxPool) {
        // Reattaches first so the discovery item and its host can be read from a managed entity.
        proxmoxPool = gr.reattach(proxmoxPool);
        ProxmoxDiscoveryItem di = proxmoxPool.getDiscoveryItem();
        DateTime dateTime = DatetimeUtils.getCurrentDatetime();
        // try-with-resources closes the ProxmoxService session on success and on failure.
        try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, di, di.getHost())) {
            RefreshContext context = new RefreshContext(di, null, null, proxmoxService, dateTime);
            GetPoolResponse poolResponse = proxmoxService.getPool(new GetPoolRequest(proxmoxPool.getUuid()));
            PoolDiscoveryRequest request = new PoolDiscoveryRequest().setPool(poolResponse.getPool()).setRefreshContext(context);
            discover(request);
        }
        catch (Throwable t) {
            alerter.error(t);
            if (t instanceof ProxmoxNotFoundException) {
                proxmoxPool.setUpdated(dateTime)
                        .setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(proxmoxPool);
            }
        }
        // Reattaches again so the caller receives the pool as currently persisted.
        return gr.reattach(proxmoxPool);
    }
}
