/*
 * Builds a persisted, unique job event about a sub-site and its parent site. The constructor turns
 * the sub-site into a vid and splits that vid back into a type name and an id. It stores the id
 * and the type's UUID as the left and right parameters. The event is linked to the job and to both
 * site vids. Callers can set the remapped flag and an optional existing ComponentMapping
 * afterwards through chained setters.
 */
package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(
        uuid = "8A9B9KD32A505A6F013A501X1F9F0207",
        id = "ict48",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class SharePointNewSubSiteAddedAlarm extends AbstractJobEvent implements ParameterAware {

    @Getter
    private String subSiteVid;
    private Long objectId;
    private Long rParam;

    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean remapped = false;

    @Getter
    @Setter
    @Accessors(chain = true)
    private ComponentMapping existingMapping;

    public SharePointNewSubSiteAddedAlarm(Job job, SharePoint subSite, SharePoint parentSite) {
        super();

        subSiteVid = InventoryTypeService.toVid(subSite);

        // The type name (getOne) and the object id (getTwo) come from parsing the vid rather than
        // from the sub-site object, so they match subSiteVid.
        Pair<String, Long> typeInfo = InventoryTypeService.fromVid(subSiteVid);

        objectId = typeInfo.getTwo();
        rParam = InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne()).getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(parentSite), subSiteVid);
        // A parent with no top-level site gets the plain title key, and any other parent gets the
        // subsite variant. Both are formatted with the parent's name.
        setL7Title(
                parentSite.getTopLevelSite() == null ? "notification.ict48.title" : "notification.ict48.title.subsite",
                parentSite.getName());
        setL7Description("notification.ict48.text");
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
