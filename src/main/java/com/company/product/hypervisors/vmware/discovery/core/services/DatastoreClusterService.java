/*
 * Persists vSphere storage pods (datastore clusters) found under a datacenter and answers lookups
 * over them through a generic resolver. store updates or inserts by matching on datacenter and
 * managed-object id, copies the summary figures and the Storage DRS flag, then saves. refresh
 * reattaches a stored cluster, opens a service instance for it and passes the freshly fetched pod
 * back into store. Every public method wraps any Throwable in DatastoreClusterServiceException, so
 * callers deal with a single checked exception type.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringOneLevelStyle;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.PodStorageDrsEntry;
import com.vmware.vim25.StorageDrsConfigInfo;
import com.vmware.vim25.StorageDrsPodConfigInfo;
import com.vmware.vim25.StoragePodSummary;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DatastoreClusterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional (readOnly = false, rollbackFor = Throwable.class)
    public DatastoreCluster store (DiscoveryContext context, StoragePod vmwareDatastoreCluster) throws DatastoreClusterServiceException {
        try {
            // The managed-object id is the lookup key below and is also written as the uuid.
            String morId = vmwareDatastoreCluster.getMOR().getVal();
            Datacenter datacenter = context.getDatacenter();

            StoragePodSummary summary = vmwareDatastoreCluster.getSummary();
            // The match needs both datacenter and morId, so the same morId under another
            // datacenter gets its own row; null means a first sighting and a fresh entity is
            // built.
            DatastoreCluster datastoreCluster = gr.getSingleByAttribute(DatastoreCluster.class, null, "datacenter", datacenter, "morId", morId);

            if (datastoreCluster == null) {
                datastoreCluster = new DatastoreCluster();
            }

            // Check DRS
            boolean sdrsEnabled = true;
            // sdrsEnabled is overwritten only when entry, config and pod config are all present;
            // if any of them is null, a warning is logged and the flag keeps its default of true.
            PodStorageDrsEntry sdrsEntry = vmwareDatastoreCluster.getPodStorageDrsEntry();
            StorageDrsConfigInfo sdrsConfig = (sdrsEntry == null) ? null : sdrsEntry.getStorageDrsConfig();
            StorageDrsPodConfigInfo podConfig = (sdrsConfig == null) ? null : sdrsConfig.getPodConfig();

            if (podConfig == null) {
                alerter.l7warn(
                        Options.prefixedBy(context.getDi()),
                        "vmware.services.discovery.found.datastore.cluster.drs.fault",
                        summary.getName()
                        );
            } else {
                sdrsEnabled = podConfig.isEnabled();
            }

            // Every field except added is overwritten on each run, so updated always carries the
            // current context timestamp.
            datastoreCluster
                .setName(StringUtils.unescapeVmwareUrlChars(summary.getName()))
                .setCapacity(summary.getCapacity())
                .setFreeSpace(summary.getFreeSpace())
                .setDatacenter(datacenter)
                .setMorId(morId)
                .setUuid(morId)
                .setSdrsEnabled(sdrsEnabled)
                .setUpdated(context.getTimestamp());

            // Set the datastore cluster condition
            datastoreCluster.setCondition(
                ManagedEntityStatus.gray.equals(vmwareDatastoreCluster.getOverallStatus())
                    ? Hierarchical.CONDITION.INACCESSIBLE
                    : Hierarchical.CONDITION.NORMAL
            );

            // A null id means the entity has never been saved, so added is stamped only on the
            // first store and kept on later refreshes.
            if (datastoreCluster.getId() == null) {
                datastoreCluster.setAdded(context.getTimestamp());
            }

            // Logs the stored values together with a one-level reflective dump of the raw summary.
            alerter.l7info(
                    Options.prefixedBy(context.getDi()),
                    "vmware.services.discovery.found.datastore.cluster",
                    datastoreCluster.getName(),
                    datastoreCluster.getMorId(),
                    datastoreCluster.getSdrsEnabled(),
                    summary == null ? Lang.get("common.na") : ReflectionToStringBuilder.toString(summary, ToStringOneLevelStyle.getInstance())
                    );

            // Callers should use the instance returned by save rather than the one built here.
            return gr.save(datastoreCluster);
        } catch (Throwable t) {
            // Because rollbackFor covers Throwable, the transaction rolls back before the wrapped
            // exception reaches the caller.
            throw new DatastoreClusterServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public DatastoreCluster refresh (DatastoreCluster datastoreCluster) throws DatastoreClusterServiceException {
        try {
            // try-with-resources closes the service instance whether store returns or throws.
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, datastoreCluster)) {
                // The cluster is reattached before its datacenter and morId are read, because the
                // passed instance may be detached.
                datastoreCluster = gr.reattach(datastoreCluster);
                // This self-call does not go through the Spring proxy, so store runs inside
                // refresh's transaction instead of opening its own.
                return store(new UpdateDiscoveryContext()
                        .setDatacenter(datastoreCluster.getDatacenter()),
                        VmwareUtils.createDsc(datastoreCluster.getMorId(), si));
            }
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public Collection<DatastoreCluster> getTopLevel (Datacenter dc) throws DatastoreClusterServiceException {
        try {
            // Returns every cluster of the datacenter, ordered by the NAME_ASC_CI restriction; a
            // datacenter with no clusters gives an empty result.
            return gr.getMultipleByAttribute(DatastoreCluster.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public void remove (DatastoreCluster datastoreCluster) throws DatastoreClusterServiceException {
        try {
            // Deletes only the cluster row itself; the Datastore rows that reference it are not
            // touched here.
            gr.remove(datastoreCluster);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public void removeAllByDatacenter (Datacenter dc) throws DatastoreClusterServiceException {
        try {
            // Deletes by attribute without loading each entity first.
            gr.removeByAttribute(DatastoreCluster.class, null, "datacenter", dc);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    @Transactional (readOnly = true)
    public Collection<DatastoreCluster> getByDi(DiscoveryItem di, String morId) throws DatastoreClusterServiceException {
        try {
            // di is reattached so isSameDiscoveryItem compares it against a managed instance.
            di = gr.reattach(di);

            // The query matches on morId alone across every datacenter, so rows that belong to
            // other discovery items are filtered out in memory below.
            List<DatastoreCluster> list = gr.getMultipleByAttribute(DatastoreCluster.class, null, "morId", morId);
            Iterator<DatastoreCluster> iterator = list.iterator();

            while (iterator.hasNext()) {
                DatastoreCluster dsc = iterator.next();

                if (!dsc.isSameDiscoveryItem(di)) {
                    // Removing through the iterator avoids a ConcurrentModificationException; this
                    // relies on the resolver returning a modifiable list.
                    iterator.remove();
                }
            }

            return list;
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    @Transactional (readOnly = true)
    public List<Datastore> getDatastores(DatastoreCluster datastoreCluster) throws DatastoreClusterServiceException {
        try {
            // Returns the datastores whose datastoreCluster points at this cluster, in no
            // particular order because no restriction is given.
            return gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", datastoreCluster);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }
}
