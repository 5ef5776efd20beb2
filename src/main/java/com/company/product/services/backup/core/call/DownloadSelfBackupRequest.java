/*
 * Pairs a Savepoint with a target File as one chainable value object.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DownloadSelfBackupRequest {
    private Savepoint savepoint;
    private File targetFile;
}
