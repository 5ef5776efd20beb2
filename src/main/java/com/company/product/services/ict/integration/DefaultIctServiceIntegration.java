/*
 * Default ICT integration. runIctOnJob takes an exclusive lock on the job and then branches on the
 * job type. Backup copy and tape recovery jobs do nothing. Site recovery jobs pass each
 * hypervisor-bound action to the integration registered for that hypervisor type. Any other type
 * is rejected. validateSourceObject accepts only sources whose vid type is a backup object and
 * hands them to CollectJobIctChangesOperation. The remaining operations either throw
 * FeatureNotSupportedException or report no support. Failures inside the try blocks surface as
 * IctServiceException.
 */
package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.operation.CollectJobIctChangesOperation;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DefaultIctServiceIntegration implements IctServiceIntegration {
  @Autowired
  private GenericResolver gr;

  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;

  @Autowired
  private LockService lockService;

  @Autowired
  private CollectJobIctChangesOperation collectJobIctChangesOperation;

  @Autowired
  private SiteRecoveryActionService siteRecoveryActionService;

  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  /**
   * Single lock owner shared by every runIctOnJob call on this service.
   */
  private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Default ICT check service");

  @Override
  public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
    Job job = request.getJob();
    LockResult lock = null;
    try {
      // Requests an exclusive lock on the job under the APPLY_ICT reason, using the shared owner.
      lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, 0, 0,
          LockingConstants.LOCK_REASON.APPLY_ICT));
      // If the lock is refused, an info alert names the job and the blocking activity, and the
      // method returns without doing work. The finally block still passes the lock result to
      // unlock.
      if (lock.notGranted()) {
        alerter.l7info("services.job.ict.cannot.lock",
            new Object[] {job.getName(), LockUtils.getBlockingActivity(lock, gr)});
        return;
      }
      switch (job.getType()) {
        // These two types fall through to break, so they are accepted without running anything.
        case BACKUP_COPY:
        case RECOVERY_BACKUPS_FROM_TAPE:
          break;
        case SITE_RECOVERY:
          List<SiteRecoveryAction> actions = siteRecoveryActionService.getByJob(job);
          for (SiteRecoveryAction action : actions) {
            // Actions with HvType NONE have no hypervisor integration to call, so they are
            // skipped.
            if (CommonConstants.HvType.NONE.equals(action.getHvType())) {
              continue;
            }
            // Looks up the integration registered under the action's hypervisor type. That
            // implementation, not this class, runs the check.
            IctServiceIntegration ictServiceIntegration =
                integrationLocatorService.getIntegrations(IctServiceIntegration.class)
                    .get(action.getHvType());
            RunIctOnSiteRecoveryActionRequest runIctRequest =
                new RunIctOnSiteRecoveryActionRequest(action, request.getReason(), false);
            // A failure from one action ends the loop, so later actions are not processed.
            ictServiceIntegration.runIctOnSiteRecoveryAction(runIctRequest);
          }
          break;
          //this is for default calls but calls should never come here
        default:
          // This exception is caught below and rethrown wrapped in IctServiceException.
          throw new FeatureNotSupportedException();
      }
    } catch (Throwable t) {
      // Every failure is wrapped here, including unsupported job types, lock errors and errors
      // from per-hypervisor integrations.
      throw new IctServiceException(t);
    } finally {
      // Runs on every exit path: success, early return or exception.
      lockService.unlock(lock);
    }
  }

  /**
   * Always throws FeatureNotSupportedException directly, without wrapping it and without taking a
   * lock.
   */
  @Override
  public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request)
      throws IctServiceException {
    //ICT support for non-hypervisor site recovery actions is not implemented
    throw new FeatureNotSupportedException(
        "ICT for non-hypervisor site recovery actions is not implemented");
  }

  @Override
  public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request)
      throws IctServiceException {
    try {
      String sourceVid = request.getSourceObject().getSourceVid();
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
      // Any source whose vid type is not a backup object is rejected before the collect operation
      // runs.
      if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
        throw new FeatureNotSupportedException();
      }
      return collectJobIctChangesOperation.checkSourceObjectForIct(request);
    } catch (Throwable t) {
      // Wraps both the type rejection and any failure from checkSourceObjectForIct.
      throw new IctServiceException(t);
    }
  }

  @Override
  public boolean isReplicationFromBackupJobTypeSupported() {
    // Fixed answer that does not depend on any input.
    return false;
  }

  @Override
  public void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
    // Always throws, whatever the request.
    throw new FeatureNotSupportedException("Feature not supported");
  }
}
