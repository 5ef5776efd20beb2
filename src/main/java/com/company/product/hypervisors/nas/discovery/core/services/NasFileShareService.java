/*
 * Discovers NAS file shares by asking the transporter host of the share's discovery item for share
 * information, then stores the capacity it reports. discover reattaches the share and its item and
 * builds a plugin request from the transporter and the item. It turns each non-OK result into a
 * specific exception. Otherwise it saves the capacity with a NORMAL condition, and for an existing
 * item that is not yet OK it sets the state to OK through NasDiscoveryItemService. isFolderExist
 * sends a CHECK_FOLDER request; the other methods are read-only lookups by item or group, or for
 * capacity and transporter.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.exception.AssignedTransporterInaccessibleException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareIncorrectCredentialsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareInsufficientPermissionsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareUnreachableException;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NasFileShareService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;
    /**
     * Used only by discover, to mark an existing item OK after a successful re-discovery.
     */
    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Transactional(readOnly = true)
    public NasFileShare getByDi(NasDiscoveryItem di){
        // Expects at most one share per discovery item, found through the share's discoveryItem
        // attribute.
        return gr.getSingleByAttribute(NasFileShare.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<NasFileShare> getByNasGroup(NasGroup nasGroup) {
        return gr.getMultipleByAttribute(NasFileShare.class, null, "nasGroup", nasGroup);
    }

    /**
     * The share is reattached before its capacity is read, so the value comes from the resolver
     * and not from the passed instance.
     */
    @Transactional(readOnly = true)
    public Long getCapacity(NasFileShare nasFileShare) {
        //Reattach
        nasFileShare = gr.reattach(nasFileShare);
        return nasFileShare.getCapacity();
    }

    public NasFileShare discover(DiscoverNasFileShareRequest request) throws NasDiscoveryServiceException {

        try {
            //Reattach
            NasFileShare fileShare = gr.reattach(request.getNasFileShare());
            // A pending create change status marks a first discovery; such items skip the setState
            // call further down.
            NasDiscoveryItem di = gr.reattach(fileShare.getDiscoveryItem());

            //New item? Or re-discovery
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

            //Create request
            TransporterHost th = di.getTransporterHost();
            // The request carries the transporter host and item as converted by
            // PluginDtoHelperService, with the GET_SHARE_INFO command.
            CollectNasInfoRequest collectNasInfoRequest = PluginDtoHelperService
                    .toPluginType(th, di)
                    .setCommand(CollectNasInfoRequest.COMMAND.GET_SHARE_INFO);

            CollectNasInfoResponse collectNasResponse = transporterDiscoveryService.collectNasInfo(collectNasInfoRequest);

            // A missing response counts as a failure, with a localized message.
            if (collectNasResponse == null) {

                throw new NasDiscoveryServiceException(Lang.get("nas.services.discovery.response.empty"));
            }

            //Log response
            alerter.l7info(
                    Options.prefixedBy(fileShare),
                    "nas.services.discovery.response",
                    collectNasResponse.toString()
            );

            //Check result
            if (collectNasResponse.getResult() != CollectNasInfoResponse.RESULT.OK) {
                // Example: SHARE_UNREACHABLE leads to ShareUnreachableException; any non-OK result
                // not listed falls to the unknown-error exception.
                switch (collectNasResponse.getResult()) {

                    case TRANSPORTER_UNAVAILABLE:
                        throw new AssignedTransporterInaccessibleException();
                    case SHARE_UNREACHABLE:
                        throw new ShareUnreachableException();
                    case SHARE_INCORRECT_CREDENTIALS:
                        throw new ShareIncorrectCredentialsException();
                    case PATH_INSUFFICIENT_PERMISSION:
                        throw new ShareInsufficientPermissionsException();
                    default:
                        throw new NasDiscoveryServiceException(Lang.get("nas.services.discovery.unknown.error"));
                }
            }

            //Update Nas file share
            fileShare
                    .setCapacity(collectNasResponse.getCapacity())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            // The saved instance is kept in an effectively final variable so the lambda below can
            // capture it.
            NasFileShare finalNasFileShare = gr.save(fileShare);
            //Write capacity in a separate write operation
            gr.write(() -> {
                // Inside gr.write, the saved share is reattached, its own capacity is set again
                // and it is saved a second time.
                NasFileShare localNasFileShare = gr.reattach(finalNasFileShare);
                localNasFileShare.setCapacity(localNasFileShare.getCapacity());
                gr.save(localNasFileShare);
            });
            // Only an existing item (no create pending) whose state is not already OK moves to OK,
            // with alarms cleared; new items keep their state.
            if (!isNew && di.getStateInfo().getState() != Stateful.STATE.OK) {
                //Discovery completed
                nasDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            }
            // Reattached once more so the returned share reflects the saves above.
            return gr.reattach(fileShare);
        }
        catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Reports false only on an explicit FOLDER_NOT_EXIST; a null response or any exception (logged
     * through the alerter) counts as the folder existing.
     */
    public boolean isFolderExist(NasFileShare fileShare, String folder) {

        try {
            //Reattach
            NasDiscoveryItem di = gr.reattach(fileShare.getDiscoveryItem());

            //Create request
            TransporterHost th = di.getTransporterHost();
            CollectNasInfoRequest collectNasInfoRequest = PluginDtoHelperService
                    .toPluginType(th, di)
                    .setTargetFolder(folder)
                    .setCommand(CollectNasInfoRequest.COMMAND.CHECK_FOLDER);

            CollectNasInfoResponse collectNasResponse = transporterDiscoveryService.collectNasInfo(collectNasInfoRequest);

            // Example: FOLDER_NOT_EXIST gives false; OK, other results or a null response give
            // true, and a null result throws, is caught and also gives true.
            return collectNasResponse == null || !collectNasResponse.getResult().equals(CollectNasInfoResponse.RESULT.FOLDER_NOT_EXIST);
        }
        catch (Throwable t) {
            alerter.error(t);
            return true;
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getTransporter(NasFileShare fileShare) {
        // Reattached so the path from the share through its discovery item to the transporter host
        // can be followed.
        fileShare = gr.reattach(fileShare);
        return fileShare.getDiscoveryItem().getTransporterHost();
    }
}
