/*
 * Turns the start/stop VM details of a site recovery action from a DTO into entity lists and back.
 * It uses the same merge rules as the failback details, but each entry carries only position and
 * source VID. create and update both merge containers before objects, because each object finds
 * its parent by looking up its parent source VID among the merged containers. createDto writes the
 * parent back as that source VID, so its output can be sent to update as it is.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsObjectDto;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetailsContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetailsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Copies the details of an action that starts or stops VMs between the DTO and the entity. Child
 * lists are merged in place by id: matched entries are updated, unmatched DTO entries are added,
 * and saved entries the DTO no longer names are dropped. Objects find their container by source
 * VID.
 */
@Component
public class ManageSiteRecoveryStartStopVmActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        SiteRecoveryStartStopVmActionDetails details = new SiteRecoveryStartStopVmActionDetails();
        SiteRecoveryStartStopVmActionDetailsDto detailsDto = siteRecoveryActionDto.getSiteRecoveryStartStopVmActionDetails();

        // With no saved lists, every DTO entry becomes a new entity, and any ids the DTOs carry
        // are ignored.
        List<SiteRecoveryStartStopVmActionDetailsContainer> containers = fromContainerDto(detailsDto.getContainers(), null);
        details.setObjects(fromObjectDto(detailsDto.getObjects(), null, containers))
            .setContainers(containers);

        // Replaces any start/stop details the action held.
        existingAction.setSiteRecoveryStartStopVmActionDetails(details);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        SiteRecoveryStartStopVmActionDetails details = existingAction.getSiteRecoveryStartStopVmActionDetails();
        SiteRecoveryStartStopVmActionDetailsDto detailsDto = siteRecoveryActionDto.getSiteRecoveryStartStopVmActionDetails();

        // Needs saved details on the action and non-null container and object lists in the DTO;
        // the saved lists are changed in place and the same lists are set back.
        List<SiteRecoveryStartStopVmActionDetailsContainer> containers = fromContainerDto(detailsDto.getContainers(), details.getContainers());
        details.setObjects(fromObjectDto(detailsDto.getObjects(), details.getObjects(), containers))
            .setContainers(containers);
    }

    @Override
    public void createDto(SiteRecoveryAction siteRecoveryActionEntity, SiteRecoveryActionDto siteRecoveryActionDto) {
        // Builds fresh DTO lists in saved order on each call; the action must have start/stop
        // details.
        SiteRecoveryStartStopVmActionDetails details = siteRecoveryActionEntity.getSiteRecoveryStartStopVmActionDetails();

        List<SiteRecoveryStartStopVmActionDetailsObjectDto> objects = new ArrayList<>();
        // An object without a parent container is sent with a null parent source VID.
        for (SiteRecoveryStartStopVmActionDetailsObject object : details.getObjects()) {
            objects.add(new SiteRecoveryStartStopVmActionDetailsObjectDto()
                .setId(object.getId())
                .setPosition(object.getPosition())
                .setSourceVid(object.getSourceVid())
                .setParentContainerSourceVid(object.getParentContainer() != null ? object.getParentContainer().getSourceVid() : null));
        }
        // Containers carry no parent link; only id, position and source VID go out.
        List<SiteRecoveryStartStopVmActionDetailsContainerDto> containers = new ArrayList<>();
        for (SiteRecoveryStartStopVmActionDetailsContainer container : details.getContainers()) {
            containers.add(new SiteRecoveryStartStopVmActionDetailsContainerDto()
                .setId(container.getId())
                .setPosition(container.getPosition())
                .setSourceVid(container.getSourceVid()));
        }

        siteRecoveryActionDto.setSiteRecoveryStartStopVmActionDetails(
            new SiteRecoveryStartStopVmActionDetailsDto().setObjects(objects).setContainers(containers));
    }

    private List<SiteRecoveryStartStopVmActionDetailsObject> fromObjectDto(List<SiteRecoveryStartStopVmActionDetailsObjectDto> dtoList,
            List<SiteRecoveryStartStopVmActionDetailsObject> existingList, List<SiteRecoveryStartStopVmActionDetailsContainer> containers) {
        // Keyed by source VID over the merged containers, new ones included; with duplicate VIDs,
        // the last container listed wins.
        final Map<String, SiteRecoveryStartStopVmActionDetailsContainer> containerMap = new HashMap<>(containers.size());
        for (SiteRecoveryStartStopVmActionDetailsContainer container : containers) {
            containerMap.put(container.getSourceVid(), container);
        }
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        final Map<Long, SiteRecoveryStartStopVmActionDetailsObject> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryStartStopVmActionDetailsObject existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryStartStopVmActionDetailsObjectDto dto : dtoList) {
            SiteRecoveryStartStopVmActionDetailsObject object;
            // Example: saved objects with ids 4 and 5 and DTOs with ids 5 and null update object
            // 5, add one new object and, at the removal step, drop object 4.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                object = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                object = new SiteRecoveryStartStopVmActionDetailsObject();
                existingList.add(object);
            }
            object.setPosition(dto.getPosition());
            object.setSourceVid(dto.getSourceVid());
            // A parent source VID that names no container sets the parent to null rather than
            // keeping the old one.
            object.setParentContainer(containerMap.get(dto.getParentContainerSourceVid()));
        }
        // Saved objects that no DTO matched are removed; objects whose id is still null, such as
        // new ones with an unset id, are kept.
        existingList.removeIf(object -> object.getId() != null && !updatedList.contains(object.getId()));
        return existingList;
    }

    /**
     * Returns the given list after merging into it, or a new list when null was passed; the DTO
     * list itself must not be null.
     */
    private List<SiteRecoveryStartStopVmActionDetailsContainer> fromContainerDto(List<SiteRecoveryStartStopVmActionDetailsContainerDto> dtoList,
            List<SiteRecoveryStartStopVmActionDetailsContainer> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        final Map<Long, SiteRecoveryStartStopVmActionDetailsContainer> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryStartStopVmActionDetailsContainer existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryStartStopVmActionDetailsContainerDto dto : dtoList) {
            SiteRecoveryStartStopVmActionDetailsContainer container;
            // A null or unknown id makes a new container; two DTOs with the same saved id both
            // overwrite one container, and the last one wins.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                container = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                container = new SiteRecoveryStartStopVmActionDetailsContainer();
                existingList.add(container);
            }
            container.setPosition(dto.getPosition())
                .setSourceVid(dto.getSourceVid());
        }
        // Saved containers that no DTO names are removed here, before fromObjectDto runs, so an
        // object whose parent was removed finds no container and gets a null parent.
        existingList.removeIf(container -> container.getId() != null && !updatedList.contains(container.getId()));
        return existingList;
    }
}
