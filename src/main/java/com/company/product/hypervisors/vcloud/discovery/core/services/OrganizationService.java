/*
 * Creates or refreshes organization rows for one discovery item from director org records, and
 * lists an item's organizations by name. The item comes from the discovery context and is
 * reattached, and the uuid is cut from the record's detail link; together they find the existing
 * row, so the same uuid under two items gives two rows. Each store overwrites the name, display
 * name, flags and director link, and stamps the updated time and a NORMAL condition. Any failure
 * is wrapped in OrganizationServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.OrganizationServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.OrgRecord;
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
 * The organizations of a vCloud Director.
 */
@Service
public class OrganizationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Stores an organization the director lists, matched to the stored one by its uuid.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Organization store(OrgRecord rec, DiscoveryContext context) throws OrganizationServiceException {
        try {
            VcloudDiscoveryItem di = gr.reattach(context.getVcloudDiscoveryItem());
            // The uuid is the only key taken from the record. A record whose link yields a
            // different uuid is stored as a new organization, and this method leaves the old row
            // in place.
            String uuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails());
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Organization organization = gr.getSingleByAttribute(Organization.class, null, "uuid", uuid, "discoveryItem", di);
            if (organization == null) {
                organization = new Organization()
                        .setUuid(uuid)
                        .setDiscoveryItem(di)
                        .setAdded(now);
            }
            // The display name falls back to the name when the record has none.
            organization.setName(rec.getName())
                    .setDisplayName(rec.getDisplayName() != null ? rec.getDisplayName() : rec.getName())
                    .setIsEnabled(Boolean.parseBoolean(rec.getIsEnabled()))
                    .setIsReadOnly(Boolean.parseBoolean(rec.getIsReadOnly()))
                    .setVcloudDirector(context.getVcloudDirector())
                    .setUpdated(now);
            organization.setCondition(Hierarchical.CONDITION.NORMAL);
            alerter.l7info("vcloud.services.discovery.found.org", organization.getName());
            return gr.save(organization);
        } catch (Throwable t) {
            throw new OrganizationServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Organization> getWithDiscoveryItem(VcloudDiscoveryItem di) throws OrganizationServiceException {
        try {
            // Sorted by name, ignoring case.
            return gr.getMultipleByAttribute(Organization.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new OrganizationServiceException(t);
        }
    }
}
