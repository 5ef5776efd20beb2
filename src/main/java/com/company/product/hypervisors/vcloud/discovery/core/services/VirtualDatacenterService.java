/*
 * Persists the virtual datacenters a vCloud Director reports and answers lookups on them. store
 * needs a DiscoveryContext that already holds the organizations and vCenters of this pass. It
 * finds the record's organization there, resolves the vCenter from the context map, and finds or
 * creates the datacenter keyed by uuid and organization. It then merges the datacenter's networks
 * and storage profiles in place and saves the datacenter last. The read methods run in read-only
 * transactions, and every failure is wrapped in VirtualDatacenterServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDatacenterServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VdcNetworkRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.model.VdcStorageProfileRecord;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The virtual datacenters of a vCloud Director, with the networks and storage profiles each one
 * offers.
 */
@Service
public class VirtualDatacenterService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Stores a datacenter the director lists. One whose organization was not stored in this pass
     * is skipped and null returned.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualDatacenter store(VdcRecord rec, DiscoveryContext context) throws VirtualDatacenterServiceException {
        try {
            Organization organization = findOrganization(rec, context);
            if (organization == null) {
                // Only an info alert marks the skip, so callers must be ready for a null result.
                alerter.l7info("vcloud.services.discovery.vdc.org.not.found", rec.getName(), rec.getOrgName());
                return null;
            }
            organization = gr.reattach(organization);
            // The vCenter is looked up in the context map by the uuid in the record's vc link. A
            // missing link, or a uuid not in the map, gives null, and the datacenter's vCenter is
            // then cleared below.
            VirtualCenter vc = rec.getVc() == null ? null : context.getVirtualCenters().get(VcloudUtils.getUuidFromDetailLink(rec.getVc()));

            String uuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails());
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The key is uuid plus organization, so a datacenter reported under a different
            // organization gets a new record instead of moving the old one.
            VirtualDatacenter vdc = gr.getSingleByAttribute(VirtualDatacenter.class, null,
                    VirtualDatacenter.COLUMN_UUID, uuid, VirtualDatacenter.COLUMN_ORGANIZATION, organization);
            if (vdc == null) {
                vdc = new VirtualDatacenter()
                        .setUuid(uuid)
                        .setOrganization(organization)
                        .setAdded(now);
            }
            vdc.setName(rec.getName())
                    .setVirtualCenter(vc == null ? null : gr.reattach(vc))
                    .setResourcePoolMorId(rec.getResourcePoolMoRef())
                    .setHwVersion(VcloudUtils.extractHwVersion(rec.getHighestSupportedHardwareVersion()))
                    .setEnabled(Boolean.parseBoolean(rec.getIsEnabled()))
                    .setStatus(rec.getStatus())
                    .setUpdated(now);
            vdc.setCondition(Hierarchical.CONDITION.NORMAL);

            // Networks are merged by uuid, and stored networks the record no longer lists are not
            // removed here. With A and B stored and B and C reported, B is updated, C is added,
            // and A keeps its old updated time.
            for (VdcNetworkRecord networkRecord : rec.getNetworks()) {
                String networkUuid = VcloudUtils.getUuidFromDetailLink(networkRecord.getHref());
                VdcNetwork network = null;
                // The scan does not stop at a match, so if two stored networks share a uuid, the
                // last one is the one updated.
                for (VdcNetwork candidate : vdc.getVdcNetworks()) {
                    if (candidate.getUuid().equals(networkUuid)) {
                        network = candidate;
                    }
                }
                if (network == null) {
                    // The new network is not saved on its own in this method; it is only linked to
                    // the datacenter and added to its collection before gr.save(vdc).
                    network = new VdcNetwork().setUuid(networkUuid).setUsedInVdc(vdc);
                    vdc.getVdcNetworks().add(network);
                }
                network.setName(networkRecord.getName())
                        .setFenceMode(networkRecord.getFenceMode())
                        .setUpdated(now);
                network.setCondition(Hierarchical.CONDITION.NORMAL);
            }

            // Storage profiles follow the same merge as networks: matched by uuid, the last match
            // wins, new ones are added, and unlisted ones are kept.
            for (VdcStorageProfileRecord profileRecord : rec.getStorageProfiles()) {
                String profileUuid = VcloudUtils.getUuidFromDetailLink(profileRecord.getHref());
                VdcStorageProfile profile = null;
                for (VdcStorageProfile candidate : vdc.getVdcStorageProfiles()) {
                    if (candidate.getUuid().equals(profileUuid)) {
                        profile = candidate;
                    }
                }
                if (profile == null) {
                    profile = new VdcStorageProfile().setUuid(profileUuid).setUsedInVdc(vdc);
                    vdc.getVdcStorageProfiles().add(profile);
                }
                profile.setName(profileRecord.getName())
                        .setLimitMb(profileRecord.getLimitMb())
                        .setUsedMb(profileRecord.getUsedMb())
                        .setUpdated(now);
                profile.setCondition(Hierarchical.CONDITION.NORMAL);
            }

            // The alert is raised before saving, so it is logged even when the save then fails.
            alerter.l7info("vcloud.services.discovery.found.vdc", vdc.getName(), organization.getName());
            // The caller gets the result of gr.save rather than the local vdc reference.
            return gr.save(vdc);
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * The datacenter with the uuid among those of the discovery item; null when there is none.
     */
    @Transactional(readOnly = true)
    public VirtualDatacenter getByUuidAndDiscoveryItem(String uuid, VcloudDiscoveryItem di) throws VirtualDatacenterServiceException {
        try {
            // Every datacenter with the uuid is fetched and then filtered here by comparing
            // discovery item ids. di must be non-null and have an id.
            for (VirtualDatacenter vdc : gr.getMultipleByAttribute(VirtualDatacenter.class, null, VirtualDatacenter.COLUMN_UUID, uuid)) {
                VcloudDiscoveryItem vdcDi = vdc.getDiscoveryItem();
                // Datacenters without a discovery item never match.
                if (vdcDi != null && vdcDi.getId().equals(di.getId())) {
                    return vdc;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<VirtualDatacenter> getByOrganization(Organization organization) throws VirtualDatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualDatacenter.class, Restriction.NAME_ASC_CI, VirtualDatacenter.COLUMN_ORGANIZATION, organization);
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<VirtualDatacenter> getByVirtualCenter(VirtualCenter vc) throws VirtualDatacenterServiceException {
        try {
            // Matches on the attribute named virtualCenter, ordered by the NAME_ASC_CI
            // restriction.
            return gr.getMultipleByAttribute(VirtualDatacenter.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<VirtualDatacenter> getWithDiscoveryItem(VcloudDiscoveryItem di) throws VirtualDatacenterServiceException {
        try {
            List<VirtualDatacenter> vdcs = new ArrayList<>();
            // Organizations come in name order and each one's datacenters in name order. The
            // result is therefore grouped by organization, not sorted as a whole: org "a" with
            // datacenter "z" comes before org "b" with datacenter "c".
            for (Organization organization : gr.getMultipleByAttribute(Organization.class, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
                // A failure inside getByOrganization arrives already wrapped and is wrapped once
                // more by the catch below.
                vdcs.addAll(getByOrganization(organization));
            }
            return vdcs;
        } catch (Throwable t) {
            throw new VirtualDatacenterServiceException(t);
        }
    }

    /**
     * The state of the datacenter as the user reads it: its condition, or disabled.
     */
    public String resolveStatus(VirtualDatacenter vdc) {
        String statusString = EventRenderingUtils.getConditionTitle(vdc.getCondition());
        // Disabled replaces the condition title whatever the condition is.
        if (!vdc.isEnabled()) {
            statusString = Lang.get("vcloud.services.discovery.condition.disabled");
        }
        return statusString;
    }

    /**
     * The organization of the record among those stored in this pass, by its uuid, else by its
     * name.
     */
    @N
    private static Organization findOrganization(VdcRecord rec, DiscoveryContext context) {
        // A record without an org link can match only by name.
        String orgUuid = rec.getOrg() == null ? null : VcloudUtils.getUuidFromDetailLink(rec.getOrg());
        // The uuid pass runs over all organizations before any name is tried, so a uuid match wins
        // even over an earlier organization with the same name.
        for (Organization organization : context.getOrganizations().values()) {
            if (orgUuid != null && orgUuid.equals(organization.getUuid())) {
                return organization;
            }
        }
        for (Organization organization : context.getOrganizations().values()) {
            // Names compare exactly and case-sensitively. A record with a null org name matches
            // nothing here, because organizations with a null name are skipped.
            if (organization.getName() != null && organization.getName().equals(rec.getOrgName())) {
                return organization;
            }
        }
        return null;
    }
}
