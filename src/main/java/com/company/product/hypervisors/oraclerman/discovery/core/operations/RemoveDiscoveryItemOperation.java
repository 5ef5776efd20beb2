/*
 * Clears what an Oracle RMAN discovery item leaves behind, as the item-specific step of a generic
 * remove operation. All of the work runs inside one lambda passed to gr.write. The lambda loads
 * the item's database and transporter hosts, then detaches the item from each transporter and
 * finally removes the database. A transporter still waiting for deployment is removed outright.
 * Any other transporter drops the item from its RMAN deployment info and is then checked for other
 * remaining references. Any failure is rethrown as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("OracleRmanRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<OracleRmanDiscoveryItem> {

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Override
    protected void removeDiscoveryItemContents(OracleRmanDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try{

            gr.write(() -> {

                // The item is reattached inside the lambda, and this local instance is used for
                // every lookup and for the removal from deployment info.
                OracleRmanDiscoveryItem localDiscoveryItem = gr.reattach(discoveryItem);

                //Load the Database
                OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(localDiscoveryItem);

                //Load the Transporters
                List<TransporterHost> transporters = oracleRmanTransporterHostService.getTransportersByDi(localDiscoveryItem);

                // An empty transporter list skips straight to the database removal.
                if(transporters.size()>0){
                    for(TransporterHost transporterHost:transporters){

                        // A transporter that was never deployed is removed and flushed at once,
                        // and the loop moves to the next one.
                        if(transporterHost.getStateInfo().getChangeStatus().deployIsPending()){

                            gr.removeAndFlush(new Identifiable[]{transporterHost});
                            continue;

                        }

                        // There is no null check here, so every returned transporter that is not
                        // pending must carry RMAN deployment info.
                        OracleRmanDeploymentInfo deploymentInfo = transporterHost.getOracleRmanDeploymentInfo();

                        deploymentInfo.removeDiscoveryItem(localDiscoveryItem);

                        gr.save(deploymentInfo);

                        //Review the state of the transporter discovery item
                        boolean hasHost = (transporterHost.getHypervDeploymentInfo() != null || transporterHost.getProxmoxDeploymentInfo() != null);
                        // Example: a transporter with Proxmox info and no RMAN items left has
                        // hasHost true. It keeps preventModification true, loses its RMAN info and
                        // keeps its type.
                        boolean hasPhysical = transporterHost.getPhysicalDeploymentInfo() != null;
                        boolean hasOracleRman = !transporterHost.getOracleRmanDeploymentInfo().getDiscoveryItems().isEmpty();
                        boolean hasReferencedItems = (hasHost || hasPhysical || hasOracleRman);

                        transporterHost.setPreventModification(hasReferencedItems);
                        // The RMAN deployment info is cleared only when its item list became
                        // empty.
                        if(!hasOracleRman) transporterHost.setOracleRmanDeploymentInfo(null);

                        gr.save(transporterHost);

                        // Only a transporter with no Hyper-V, Proxmox, physical or RMAN references
                        // left is turned GENERIC, after it has been saved.
                        if(!hasReferencedItems)
                        {
                            transporterHostService.changeType(transporterHost, TransporterHost.TYPE.GENERIC);
                        }

                    }
                }

                // An item can have no database, so the removal is guarded. It runs only after
                // every transporter has been handled.
                if (database != null) {
                    gr.remove(new Identifiable[]{database});
                }


            });


        }catch(Throwable t){
            throw new HypervisorDiscoveryServiceException(t);
        }

    }


}
