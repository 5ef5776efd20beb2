/*
 * Creates and updates records for physical transporter hosts. deploy and add both build a PHYSICAL
 * TransporterHost from the request, attach optional physical-machine and Oracle RMAN deployment
 * info, reset its state to OK, save it through gr and log the creation. They differ only in the
 * starting StateInfo factory and in add also raising a TransporterAddedEvent. updateDeploymentInfo
 * overrides a base-class hook and merges deployment info from an update request into an existing
 * host. Any failure in deploy or add, including the assertCanAdd check, is rethrown wrapped in
 * PhysicalTransporterServiceException.
 */
package com.company.product.hypervisors.physical.transporter.core.operations;

import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterServiceException;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class ManagePhysicalTransporterOperation extends AbstractManageTransporterOperation {

	/**
	 * Registers a transporter that has been deployed onto a machine: it starts from the
	 * after-initial-deployment state and, unlike add, publishes no added event.
	 */
	public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
		try{
			// Checked before anything is built, so nothing is saved when adding is refused.
			assertCanAdd();
			
			TransporterHost th = new TransporterHost();
			th.setType(TransporterHost.TYPE.PHYSICAL)
				.setName(request.getName())
				.setDescription(request.getDescription())
				
				.setHost(request.getHost())
				.setPort(request.getPort())
				.setDataPortRangeStart(request.getDataPortRangeStart())
				.setDataPortRangeEnd(request.getDataPortRangeEnd())
				.setLoadFactor(request.getLoadFactor())
				.setAdditionalLoadFactor(request.getAdditionalLoadFactor())
				.setLoggingLevel(request.getLoggingLevel())
				;			
			
			
			StateInfo si = StateInfo.createAfterInitialDeploymentState();
							
			OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;			
			PhysicalDeploymentInfo physicalDeploymentInfo = null;
			
			// Each deployment info is created only when the request carries its item and otherwise
			// stays null, so a host can end up with neither, either or both.
			if (request.getPhysicalMachine() != null){					
				physicalDeploymentInfo = new PhysicalDeploymentInfo();
				physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());			
			}
						
			if (request.getOracleRmanDiscoveryItem() != null){
				oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();				
				oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
			}
						
			RuntimeInfo ri = new RuntimeInfo();
			
			th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
				.setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
				.setStateInfo(si)
				.setRuntimeInfo(ri)
				.setLocal(request.getLocal())
				.setMonitorAddressChanges(request.getLocal()) // address changes are monitored only for local transporters
				.setPreventModification(request.getPreventModification())
				.setFirewalled(request.getFirewalled())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				;
			
			// The updated timestamp and the state reset come after this call, so any state it
			// leaves is replaced by alert null, status NONE, state OK and progress 0.
			th.applyEditChanges();
			
			th.setUpdated(DatetimeUtils.getCurrentDatetime());
			
			th.getStateInfo()
				.setAlert(null)
				.setStatus(StateInfo.STATUS.NONE)
				.setState(Stateful.STATE.OK)
				.setProgress(0)
				;
			// th is reassigned to the instance save returns, so the log line and the response both
			// describe the persisted record.
			th = gr.save(th);
		
			alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());	
			
			return new EditTransporterResponse(th);
        }catch (Throwable t){
            throw new PhysicalTransporterServiceException(t);
        }
	}

	
	/**
	 * Mirrors deploy, except that it starts from the after-initial-creation state and also
	 * publishes TransporterAddedEvent after saving.
	 */
	public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
		try{
			assertCanAdd();
			
			TransporterHost th = new TransporterHost();
			th.setType(TransporterHost.TYPE.PHYSICAL)
				.setName(request.getName())
				.setDescription(request.getDescription())
				
				.setHost(request.getHost())
				.setPort(request.getPort())
				.setDataPortRangeStart(request.getDataPortRangeStart())
				.setDataPortRangeEnd(request.getDataPortRangeEnd())
				.setLoadFactor(request.getLoadFactor())
				.setAdditionalLoadFactor(request.getAdditionalLoadFactor())
				.setLoggingLevel(request.getLoggingLevel())
				;			
			
			
			StateInfo si = StateInfo.createAfterInitialCreationState();
							
			OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;			
			PhysicalDeploymentInfo physicalDeploymentInfo = null;
			
			if (request.getPhysicalMachine() != null){					
				physicalDeploymentInfo = new PhysicalDeploymentInfo();
				physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());			
			}
						
			if (request.getOracleRmanDiscoveryItem() != null){
				oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();				
				oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
			}
						
			RuntimeInfo ri = new RuntimeInfo();
			
			th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
				.setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
				.setStateInfo(si)
				.setRuntimeInfo(ri)
				.setLocal(request.getLocal())
				.setMonitorAddressChanges(request.getLocal()) // address changes are monitored only for local transporters
				.setPreventModification(request.getPreventModification())
				.setFirewalled(request.getFirewalled())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				;
			
			th.applyEditChanges();
			
			th.setUpdated(DatetimeUtils.getCurrentDatetime());
			
			th.getStateInfo()
				.setAlert(null)
				.setStatus(StateInfo.STATUS.NONE)
				.setState(Stateful.STATE.OK)
				.setProgress(0)
				;
			th = gr.save(th);
		
			alerter.l7info(Options.prefixedBy(th), "services.transporter.created", th.getName(), th.toString());	
			// The event is raised only after the save succeeds, so a failed save yields the
			// wrapped exception and no event.
			alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

			return new EditTransporterResponse(th);
		}catch (Throwable t){
			throw new PhysicalTransporterServiceException(t);
		}
	}


	/**
	 * Accepts only UpdatePhysicalTransporterRequest; any other AddTransporterRequest is rejected
	 * with the localized "is not instance of" message.
	 */
	@Override
	protected void updateDeploymentInfo(final TransporterHost th, final AddTransporterRequest request) throws TransporterServiceException {
		if (request instanceof UpdatePhysicalTransporterRequest){
			
			UpdatePhysicalTransporterRequest updateRequest = (UpdatePhysicalTransporterRequest) request;
						
			// Name, host and preventModification are copied only if the host has no RMAN info yet.
			// Physical info is set only when missing, so an existing physical machine is kept and
			// the one in the request is ignored.
			if (updateRequest.getPhysicalMachine() != null){
				if (th.getOracleRmanDeploymentInfo() == null){
					th.setName(updateRequest.getName())
					.setHost(updateRequest.getHost())
					.setPreventModification(updateRequest.getPreventModification());					
				}
				
				if (th.getPhysicalDeploymentInfo() == null){
					PhysicalDeploymentInfo physicalDeploymentInfo = new PhysicalDeploymentInfo().setPhysicalMachine(updateRequest.getPhysicalMachine());											
					th.setPhysicalDeploymentInfo(physicalDeploymentInfo);
				}
			}
						
			// Works the same way for the RMAN side. For example, if the host has neither kind of
			// info and the request has both items, the block above copies the name and sets
			// physical info, so this branch skips the copy and only adds the discovery item.
			if (updateRequest.getOracleRmanDiscoveryItem() != null){
				
				try{										
					if (th.getPhysicalDeploymentInfo() == null){
						th.setName(updateRequest.getName())
							.setHost(updateRequest.getHost())
							.setPreventModification(updateRequest.getPreventModification());
					}					
					
					OracleRmanDeploymentInfo deploymentInfo;
					// With no existing RMAN info a new empty one is used. Otherwise the existing
					// info is loaded inside gr.readAndReturn, and the instance it returns, taken
					// from the reattached host, replaces th's reference at 211.
					if (th.getOracleRmanDeploymentInfo() == null){
						deploymentInfo = new OracleRmanDeploymentInfo();
					}else{						
						// load the existing discovery items in a session before extending them
						deploymentInfo = (OracleRmanDeploymentInfo) gr.readAndReturn(new ExecuteAndReturnClosure(){ 
							@Override
							public <T> T execute(){
								// localTh is the reattached host, and its collection is
								// initialized, so the returned info carries loaded discovery items
								// even though th itself may be detached.
								TransporterHost localTh = gr.reattach(th);
								gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());
								return (T) localTh.getOracleRmanDeploymentInfo(); 
							} 
						});
					}
															
					// Appends to the discovery items already held instead of replacing them.
					deploymentInfo.addDiscoveryItem(updateRequest.getOracleRmanDiscoveryItem());
					th.setOracleRmanDeploymentInfo(deploymentInfo);
				}catch (Throwable t){
					// Any failure in this branch, including the cast or the loading closure, is
					// rethrown as TransporterServiceException, while deploy and add use
					// PhysicalTransporterServiceException.
					throw new TransporterServiceException(t);
				}
			}
		}else{
			throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
		}
	}
}
