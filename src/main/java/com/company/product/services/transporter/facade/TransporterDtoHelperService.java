/*
 * Spring service that turns TransporterHost entities into DTOs in read-only transactions. A full
 * DTO is built by reattaching the transporter through GenericResolver and passing it to the
 * TransporterDtoHelperServiceIntegration looked up by its type. The list form repeats this for
 * each element. The short form copies four fields directly, with no integration.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.transporter.dto.TransporterHostShortDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.facade.integration.TransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the transporter DTOs for the facades; each transporter through the integration of its
 * type.
 */
@Service
public class TransporterDtoHelperService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Transactional(readOnly = true)
    public TransporterHostDto toDto(TransporterHost th) throws Exception {
        // The DTO is built from the instance the resolver returns, not from th itself.
        TransporterHost local = gr.reattach(th);
        return integrationLocatorService.getIntegrations(TransporterDtoHelperServiceIntegration.class).get(local.getType()).toDto(local);
    }

    @Transactional(readOnly = true)
    public List<TransporterHostDto> toDto(List<TransporterHost> list) throws Exception {
        // Sized to the input, so a list of n transporters fills n slots in input order; an empty
        // list gives an empty result.
        List<TransporterHostDto> dtos = new ArrayList<>(list.size());
        for (TransporterHost th : list) {
            // A call within the same object does not pass through the Spring proxy, so every
            // element runs in the outer read-only transaction, and the first exception stops the
            // whole list.
            dtos.add(toDto(th));
        }
        return dtos;
    }

    /**
     * The short form that lists and pickers show: id, vid, name and host.
     */
    @Transactional(readOnly = true)
    public List<TransporterHostShortDto> toShortDto(List<TransporterHost> list) {
        List<TransporterHostShortDto> dtos = new ArrayList<>(list.size());
        for (TransporterHost th : list) {
            // Reads th as passed, with no reattach and no type integration.
            dtos.add(new TransporterHostShortDto()
                    .setId(th.getId())
                    .setVid(InventoryTypeService.toVid(th))
                    .setName(th.getName())
                    .setHost(th.getHost()));
        }
        return dtos;
    }
}
