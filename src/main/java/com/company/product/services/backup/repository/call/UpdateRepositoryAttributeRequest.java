/*
 * Chainable request carrying a backup repository and optional S3 transfer settings to update on
 * it.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateRepositoryAttributeRequest {

  private BackupRepository backupRepository;
  /**
   * Wrapper types let each setting stay null, separately from the others.
   */
  private Integer s3UploadChunkSizeInMb;
  private Integer s3DownloadChunkSizeInKb;
  private Integer s3MinRetryDelayInSecond;
  private Boolean s3UseCaCertificate;
}
