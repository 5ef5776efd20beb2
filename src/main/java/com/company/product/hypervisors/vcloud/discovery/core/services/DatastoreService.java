/*
 * Creates or refreshes datastore rows under their vCenter from two sources: a full record listed
 * by the director, and a bare managed object id that yields a placeholder row. Both paths go
 * through getOrCreate, which finds the row by morId and vCenter or builds a new one with its added
 * time, and always stamps the updated time and a NORMAL condition. The record path needs the
 * vCenter to be present in the discovery context, keyed by the uuid taken from its detail link.
 * Every method wraps any failure in DatastoreServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.DatastoreRecord;
import com.company.product.libs.vcloud.util.VcloudXml;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The datastores of the vCenters attached to a vCloud Director; sizes are kept in bytes.
 */
@Service("vcloudDatastoreService")
public class DatastoreService {

    /**
     * Record sizes arrive in megabytes, and multiplying by this factor gives bytes: 2048 MB
     * becomes 2147483648.
     */
    private static final long BYTES_IN_MB = 1024L * 1024L;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Stores a datastore the director lists, matched to the stored one by its managed object id
     * within its vCenter. A datastore of a vCenter that is not enabled in this pass is skipped and
     * null returned.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Datastore store(DatastoreRecord rec, DiscoveryContext context) throws DatastoreServiceException {
        try {
            // The context map is keyed by the uuid cut from the vCenter's detail link. A record
            // with no vCenter link skips the lookup and is treated like one whose vCenter is
            // absent.
            VirtualCenter vc = rec.getVc() == null ? null : context.getVirtualCenters().get(VcloudUtils.getUuidFromDetailLink(rec.getVc()));
            if (vc == null) {
                alerter.l7info("vcloud.services.discovery.datastore.vc.not.found", rec.getName(), rec.getVcName());
                return null;
            }
            // The context's instance may be detached; reattaching lets it serve both as a query
            // parameter and as the owner of a new row.
            vc = gr.reattach(vc);
            Datastore datastore = getOrCreate(rec.getMoref(), vc);
            // Missing sizes count as zero rather than failing the store.
            Long storageMb = VcloudXml.toLong(rec.getStorageMB());
            Long usedMb = VcloudXml.toLong(rec.getStorageUsedMB());
            long capacity = storageMb == null ? 0L : storageMb * BYTES_IN_MB;
            long used = usedMb == null ? 0L : usedMb * BYTES_IN_MB;
            // Free space is capacity minus used, floored at zero. For example, 100 MB total with
            // 120 MB used gives 104857600 − 125829120, which is negative, so 0 is stored.
            datastore.setName(rec.getName())
                    .setUuid(VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()))
                    .setCapacity(capacity)
                    .setFreeSpace(Math.max(0L, capacity - used))
                    .setType(rec.getDatastoreType());
            alerter.l7info("vcloud.services.discovery.found.datastore", datastore.getName(), vc.getName());
            return gr.save(datastore);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Records a datastore known only by its managed object id, as a VM's configuration names it;
     * its details follow when the director lists it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Datastore store(String morId, VirtualCenter vc) throws DatastoreServiceException {
        try {
            vc = gr.reattach(vc);
            Datastore datastore = getOrCreate(morId, vc);
            // Only a new row gets the placeholder name and uuid (both the morId) and zero sizes.
            // An existing row, even one that is fully recorded, keeps its details and has only its
            // updated time and condition refreshed.
            if (datastore.getId() == null) {
                datastore.setName(morId)
                        .setUuid(morId)
                        .setCapacity(0L)
                        .setFreeSpace(0L);
            }
            return gr.save(datastore);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Datastore getByNameAndVirtualCenter(String name, VirtualCenter vc) throws DatastoreServiceException {
        try {
            // The match here is on the exact name, not the morId used when storing; a placeholder
            // row can therefore be found only by its morId, which is its name.
            return gr.getSingleByAttribute(Datastore.class, null, "name", name, Datastore.COLUMN_VIRTUAL_CENTER, vc);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    private Datastore getOrCreate(String morId, VirtualCenter vc) {
        // One timestamp serves both the added and updated times, so a new row has equal values for
        // both.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, Datastore.COLUMN_MOR_ID, morId, Datastore.COLUMN_VIRTUAL_CENTER, vc);
        if (datastore == null) {
            datastore = new Datastore()
                    .setMorId(morId)
                    .setVirtualCenter(vc)
                    .setAdded(now);
        }
        datastore.setUpdated(now);
        // Every store marks the row NORMAL, so a row that is seen again returns to NORMAL from any
        // other condition.
        datastore.setCondition(Hierarchical.CONDITION.NORMAL);
        return datastore;
    }
}
