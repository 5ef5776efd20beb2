/*
 * Shared helpers for operations that create or update backup objects. They look up a backup object
 * by uuid through the generic resolver, copy job metadata from the job service onto a backup
 * object, and map plugin source types to the persisted source type enum. Spring injects the
 * resolver, job service and integration locator for subclasses to use.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCreateOrUpdateBackupObjectOperation {

  @Autowired
  protected GenericResolver gr;

  @Autowired
  protected JobService jobService;

  @Autowired
  protected IntegrationLocatorService integrationLocatorService;

  /**
   * Matches on both repository and uuid, so a backup object with the same uuid in another
   * repository is not returned.
   */
  protected BackupObject getBoByUuid(BackupRepository br, String uuid) {
    return this.gr.getSingleByAttribute(BackupObject.class, null, "repository", br, "uuid",
        uuid);
  }

  /**
   * Same resolver lookup as the overload above, but with null passed as the repository value.
   */
  protected BackupObject getBoByUuid(String uuid) {
    return this.gr.getSingleByAttribute(BackupObject.class, null, "repository", null, "uuid"
        , uuid);
  }

  protected void updateJobNameAndJobUuidInternal(BackupObject bo) {
    GetSavepointMetadataInfoResponse response = this.jobService.getSavepointMetadataInfo(bo);
    // The EMPTY constant is compared by identity and means no metadata was found; the backup
    // object then keeps its current job name, job uuid and template flag.
    if (response != GetSavepointMetadataInfoResponse.EMPTY) {
      bo.setJobName(response.getJobName()).setJobUuid(response.getJobUuid()).setVmTemplate(response.isTemplate());
    }
  }

  /**
   * Each listed plugin type maps to the backup object type of the same name, and any unlisted
   * value falls through to VM_BACKUP. A null argument throws NullPointerException at the switch.
   */
  protected BackupObject.SOURCE_TYPE toBackupSourceType(AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
    switch (sourceType) {
      case O365_GROUP:
        return BackupObject.SOURCE_TYPE.O365_GROUP;
      case O365_TEAMS:
        return BackupObject.SOURCE_TYPE.O365_TEAMS;
      case ONE_DRIVE:
        return BackupObject.SOURCE_TYPE.ONE_DRIVE;
      case OUTLOOK:
        return BackupObject.SOURCE_TYPE.OUTLOOK;
      case OUTLOOK_OTHER:
        return BackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
      case OUTLOOK_USER:
        return BackupObject.SOURCE_TYPE.OUTLOOK_USER;
      case SHARE_POINT:
        return BackupObject.SOURCE_TYPE.SHARE_POINT;
      case SHARE_POINT_GROUP:
        return BackupObject.SOURCE_TYPE.SHARE_POINT_GROUP;
      case SHARE_POINT_PERSONAL:
        return BackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL;
      case VCLOUD_VAPP:
        return BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
      case VCLOUD_VM:
        return BackupObject.SOURCE_TYPE.VCLOUD_VM;
      case SELF_BACKUP:
        return BackupObject.SOURCE_TYPE.SELF_BACKUP;
      case FILE_LEVEL:
        return BackupObject.SOURCE_TYPE.FILE_LEVEL;
      default:
        return BackupObject.SOURCE_TYPE.VM_BACKUP;
    }
  }
}
