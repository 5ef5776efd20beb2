/*
 * Creates, edits and reverts Oracle RMAN discovery items, each in a transaction that rolls back on
 * any Throwable. create copies the request fields into a new item in its initial-creation state,
 * applies the edit changes, and saves the item and then its StateInfo. update and rollback both
 * reattach the incoming item, take an exclusive lock on it before changing it, and release the
 * lock in a finally block. update either applies edits at once or only marks them pending.
 * rollback reverts pending edits and sets the item's state back to OK.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("OracleRmanManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractOracleRmanDiscoveryOperation {

    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    /**
     * rollbackFor Throwable makes checked exceptions and errors roll back too, not only unchecked
     * exceptions as Spring does by default.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public OracleRmanDiscoveryItem create(CreateOracleRmanDiscoveryItemRequest request){

        // Added and updated come from two separate getCurrentDatetime calls, so they can differ
        // slightly. All three boolean flags start false.
        OracleRmanDiscoveryItem di = new OracleRmanDiscoveryItem()
                                        .setName(request.getName())
                                        .setType(request.getType())
                                        .setHost(request.getHost())
                                        .setDatabaseSid(request.getDatabaseSid())
                                        .setSshPort(request.getSshPort())
                                        .setOsUsername(request.getOsUsername())
                                        .setOsPassword(request.getOsPassword())
                                        .setDbUsername(request.getDbUsername())
                                        .setDbPassword(request.getDbPassword())
                                        .setStateInfo(StateInfo.createAfterInitialCreationState())
                                        .setAdded(DatetimeUtils.getCurrentDatetime())
                                        .setPreventModification(false)
                                        .setConfirmToProceed(false)
                                        .setConfirmed(false)
                                        .setUpdated(DatetimeUtils.getCurrentDatetime());

        //apply edit changes
        di.applyEditChanges();
        //save
        di = gr.save(di);
        // The StateInfo gets its own save call after the item's, taken from the instance that
        // gr.save returned.
        gr.save(di.getStateInfo());

        return di;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public OracleRmanDiscoveryItem update(UpdateOracleRmanDiscoveryItemRequest request) throws LockServiceException {

        LockResult lock = null;
        try{

            // The reattached instance is the one edited and returned, not the item carried in the
            // request.
            OracleRmanDiscoveryItem di = gr.reattach(request.getDiscoveryItem());

            // The lock is taken before any field changes. Its owner label is a localized message.
            lock = this.lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);

            // The chain ends on the StateInfo, so every update clears any alert the item had.
            di.setName(request.getName())
                .setHost(request.getHost())
                .setType(request.getType())
                .setSshPort(request.getSshPort())
                .setDatabaseSid(request.getDatabaseSid())
                .setOsUsername(request.getOsUsername())
                .setDbUsername(request.getDbUsername())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .getStateInfo().setAlert(null);

            // A null password in the request keeps the stored one, which lets edits leave secrets
            // untouched.
            if(request.getOsPassword() != null)        di.setOsPassword(request.getOsPassword());
            if(request.getDbPassword() != null)        di.setDbPassword(request.getDbPassword());

            // An item whose creation is still pending takes its edits and the confirmed flag at
            // once, with no name or UUID refresh. Critical changes on an existing item only set
            // CHANGE_PENDING and leave the edits unapplied. Any other edit is applied, and the
            // database name and UUID are refreshed.
            if(di.getStateInfo().getChangeStatus().createIsPending()){
                di.applyEditChanges();
                di.setConfirmed(request.getConfirmed());
            }else if (di.areCriticalChanges()){
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }else{

                di.applyEditChanges();
                this.updateDatabaseNameAndUuid(di);

            }

            di = gr.save(di);
            gr.save(di.getStateInfo());

            return di;

        }finally{
            // This runs on both return and throw, so the lock never outlives the call.
            lockService.unlock(lock);
        }

    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(OracleRmanDiscoveryItem di) throws OracleRmanDiscoveryItemServiceException {

        LockResult lock = null;
        try{

            di = gr.reattach(di);

            // An item with no pending changes returns before any lock is taken. The finally block
            // still runs with lock null.
            if(!di.getStateInfo().getChangeStatus().hasChanges()){
                return;
            }

            lock = this.lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);

            // The item is reattached a second time once the lock is held, and the edits are
            // reverted on that instance.
            di = gr.reattach(di);

            di.rollbackEditChanges();
            gr.saveAndFlush(di);

            // The state is set to OK only after the reverted item has been flushed.
            oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.OK, true);

            this.updateDatabaseNameAndUuid(di);

        }catch (Throwable t){
            // Every failure, including one from taking the lock, is rethrown wrapped as a service
            // exception.
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
        finally{
            lockService.unlock(lock);
        }

    }


}
