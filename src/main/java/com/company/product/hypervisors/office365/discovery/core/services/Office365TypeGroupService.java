/*
 * Spring service that keeps one Office365TypeGroup record per discovery item and type, and links
 * subtypes to their parent category record. The list readers fill each returned record's name from
 * Lang, using its localization key. discover looks up the stored records for the request's item
 * and type. It creates a record when none exists, refreshes the updated timestamp when exactly one
 * exists, and only logs a warning when there are duplicates. In the first two cases a mailbox,
 * drive or SharePoint subtype gets its parent looked up again and attached. A parent is found only
 * if its own type was discovered earlier for the same item.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTypeGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Office365TypeGroupService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<Office365TypeGroup> getByDiscoveryItem(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        try {
            // Each returned record's name is replaced in memory by the Lang text for its
            // localization key, so any stored name is not what callers see. The stream collects
            // whatever setName returns.
            return gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di).stream().map(office365TypeGroup -> office365TypeGroup.setName(Lang.get(office365TypeGroup.getLocalizationKey()))).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public List<Office365TypeGroup> getByParentTypeGroup(Office365TypeGroup parentTypeGroup) throws Office365DiscoveryServiceException {
        try {
            // Returns the child type groups whose parentTypeGroup is the given record, with their
            // names localized the same way as above.
            return gr.getMultipleByAttribute(Office365TypeGroup.class, null, "parentTypeGroup", parentTypeGroup).stream().map(office365TypeGroup -> office365TypeGroup.setName(Lang.get(office365TypeGroup.getLocalizationKey()))).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public Office365TypeGroup getByDiscoveryItemAndType(Office365DiscoveryItem di, Office365TypeGroup.TYPE type) throws Office365DiscoveryServiceException {
        try {
            // Unlike the list readers, this lookup returns the record's name as stored, without
            // localizing it.
            return gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", type);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    public void discover(DiscoverTypeGroupRequest request) throws Office365DiscoveryServiceException {
        try {

            Office365DiscoveryItem di = request.getDi();
            Office365TypeGroup typeGroup = request.getTypeGroup();
            // The request's typeGroup only supplies the type and name. Matching is by discovery
            // item plus type, not by the template's id.
            List<Office365TypeGroup> candidates = gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", typeGroup.getType());
            if(candidates.isEmpty()) {
                // A new record gets its localization key from its type, and its added and updated
                // times both set to the request timestamp.
                Office365TypeGroup newTypeGroup = new Office365TypeGroup()
                        .setType(typeGroup.getType())
                        .setName(typeGroup.getName())
                        .setLocalizationKey(Office365Utils.getGroupNameLocalizationKeyFromType(typeGroup.getType()))
                        .setDiscoveryItem(request.getDi())
                        .setAdded(request.getTimestamp())
                        .setUpdated(request.getTimestamp());
                // Parent mapping: user, group and other mailboxes go under MAILBOX; user and group
                // drives under ONE_DRIVE; the three SharePoint kinds under SHARE_POINT_SITE. Any
                // other type gets no parent. The same mapping is repeated in the existing-record
                // branch, so a change to one branch must be copied to the other.
                if (typeGroup.getType() == Office365TypeGroup.TYPE.USER_MAILBOX || typeGroup.getType() == Office365TypeGroup.TYPE.GROUP_MAILBOX || typeGroup.getType() == Office365TypeGroup.TYPE.OTHER_MAILBOX) {
                    Office365TypeGroup parentTypeGroup = gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", Office365TypeGroup.TYPE.MAILBOX);
                    newTypeGroup.setParentTypeGroup(parentTypeGroup);
                } else if (typeGroup.getType() == Office365TypeGroup.TYPE.USER_DRIVE || typeGroup.getType() == Office365TypeGroup.TYPE.GROUP_DRIVE) {
                    Office365TypeGroup parentTypeGroup = gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", Office365TypeGroup.TYPE.ONE_DRIVE);
                    newTypeGroup.setParentTypeGroup(parentTypeGroup);
                } else if (typeGroup.getType() == Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL || typeGroup.getType() == Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL || typeGroup.getType() == Office365TypeGroup.TYPE.SHARE_POINT_GROUP) {
                    Office365TypeGroup parentTypeGroup = gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", Office365TypeGroup.TYPE.SHARE_POINT_SITE);
                    newTypeGroup.setParentTypeGroup(parentTypeGroup);
                }
                gr.save(newTypeGroup);
            } else if (candidates.size() == 1) {
                Office365TypeGroup existingTypeGroup = candidates.get(0);
                existingTypeGroup.setUpdated(request.getTimestamp()); // set update timestamp
                // The parent is looked up again on every run, so a parent created after this
                // record is linked on the next discovery. The name and localization key of an
                // existing record are not refreshed.
                if (typeGroup.getType() == Office365TypeGroup.TYPE.USER_MAILBOX || typeGroup.getType() == Office365TypeGroup.TYPE.GROUP_MAILBOX || typeGroup.getType() == Office365TypeGroup.TYPE.OTHER_MAILBOX) {
                    Office365TypeGroup parentTypeGroup = gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", Office365TypeGroup.TYPE.MAILBOX);
                    existingTypeGroup.setParentTypeGroup(parentTypeGroup);
                } else if (typeGroup.getType() == Office365TypeGroup.TYPE.USER_DRIVE || typeGroup.getType() == Office365TypeGroup.TYPE.GROUP_DRIVE) {
                    Office365TypeGroup parentTypeGroup = gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", Office365TypeGroup.TYPE.ONE_DRIVE);
                    existingTypeGroup.setParentTypeGroup(parentTypeGroup);
                } else if (typeGroup.getType() == Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL || typeGroup.getType() == Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL || typeGroup.getType() == Office365TypeGroup.TYPE.SHARE_POINT_GROUP) {
                    Office365TypeGroup parentTypeGroup = gr.getSingleByAttribute(Office365TypeGroup.class, null, "discoveryItem", di, "type", Office365TypeGroup.TYPE.SHARE_POINT_SITE);
                    existingTypeGroup.setParentTypeGroup(parentTypeGroup);
                }
                gr.save(existingTypeGroup); // update instance
            } else {
                // With duplicates nothing is saved. The warning logs the template's id, not the
                // type being matched.
                alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(typeGroup), typeGroup.getId());
            }
        } catch (Throwable t) {
            // Every failure, lookups and saves included, leaves as
            // Office365DiscoveryServiceException; records saved before the failure stay saved.
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
