/*
 * Creates or refreshes host rows from director host records, keyed by managed object id within the
 * owning vCenter. The vCenter is looked up in the discovery context by the uuid from its detail
 * link and reattached before use; a host whose vCenter is missing is logged and skipped. CPU,
 * memory and connection fields are converted from the record's strings, and missing numbers are
 * stored as zero where a default is given. A read method lists a vCenter's hosts sorted by name,
 * ignoring case.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.util.VcloudXml;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The ESXi hosts of the vCenters attached to a vCloud Director.
 */
@Service
public class HostService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Stores a host the director lists, matched to the stored one by its managed object id within
     * its vCenter. A host of a vCenter that is not enabled in this pass is skipped and null
     * returned.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Host store(HostRecord rec, DiscoveryContext context) throws VcloudDiscoveryServiceException {
        try {
            // A missing vCenter link and a vCenter absent from the context both end in the skip
            // below.
            VirtualCenter vc = rec.getVc() == null ? null : context.getVirtualCenters().get(VcloudUtils.getUuidFromDetailLink(rec.getVc()));
            if (vc == null) {
                alerter.l7info("vcloud.services.discovery.host.vc.not.found", rec.getName(), rec.getVcName());
                return null;
            }
            // Reattached so the vCenter can be used as a query parameter and as the owner of a new
            // host.
            vc = gr.reattach(vc);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The lookup pairs the morId with the vCenter, so the same morId under two vCenters
            // yields two separate rows.
            Host host = gr.getSingleByAttribute(Host.class, null, Host.COLUMN_MOR_ID, rec.getMoref(), Host.COLUMN_VIRTUAL_CENTER, vc);
            if (host == null) {
                host = new Host()
                        .setMorId(rec.getMoref())
                        .setVirtualCenter(vc)
                        .setAdded(now);
            }
            // The logical CPU count feeds both the core and thread counts, while the socket count
            // comes from the package count.
            Integer logicalCpus = VcloudXml.toInteger(rec.getNumOfCpusLogical());
            Integer sockets = VcloudXml.toInteger(rec.getNumOfCpusPackages());
            Long memory = VcloudXml.toLong(rec.getMemoryInstalled());
            host.setName(rec.getName())
                    .setUuid(VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()))
                    .setSocketCount(sockets == null ? 0 : sockets)
                    .setCoreCount(logicalCpus == null ? 0 : logicalCpus)
                    .setThreadCount(logicalCpus)
                    .setMemorySize(memory == null ? 0L : memory)
                    .setVersion(rec.getOsVersion())
                    .setUpdated(now);
            // Only the text "true", in any letter case, counts as connected; a null or any other
            // value marks the host INACCESSIBLE.
            host.setCondition(Boolean.parseBoolean(rec.getIsConnected()) ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
            alerter.l7info("vcloud.services.discovery.found.host", host.getName(), vc.getName());
            return gr.save(host);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Host> getByVirtualCenter(VirtualCenter vc) throws VcloudDiscoveryServiceException {
        try {
            // Sorted by name, ignoring case.
            return gr.getMultipleByAttribute(Host.class, Restriction.NAME_ASC_CI, Host.COLUMN_VIRTUAL_CENTER, vc);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }
}
