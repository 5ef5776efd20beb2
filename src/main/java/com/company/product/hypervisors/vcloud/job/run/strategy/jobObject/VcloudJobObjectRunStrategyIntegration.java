/*
 * Answers vcloud-specific questions that the generic job-object run strategy asks. It supplies no
 * VM verification actions, lists BACKUP_COPY as the only supported copy type, and decides per
 * source whether bandwidth allocation applies.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VcloudJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {
   @Autowired
   private GenericResolver gr;

   @Override
   public List<SupportsMainJoRun> getBackupVmVerificationActions() {
      // Returns null rather than an empty list, so callers receive null for vcloud.
      return null;
   }

   @Override
   public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
      return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(new Job.TYPE[]{Job.TYPE.BACKUP_COPY}));
   }

   @Override
   public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
      // A vApp is recognised from its id alone, which avoids the inventory lookup below.
      if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
         return false;
      }
      // The lookup result controls the answer. If no item is found, allocation counts as
      // supported. It is unsupported only when the resolved item's source type is VCLOUD_VAPP.
      BackupObject sourceItem = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
      if (sourceItem == null || sourceItem.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
         return true;
      }
      return false;
   }
}
