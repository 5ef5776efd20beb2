/*
 * The contract each module implements for export and import. On export, estimateSize sizes the
 * module's part of the bundle, collectExportData gathers what the module exports, and exportTo
 * writes that state. On import, validate may refuse the bundle, and importFrom reads from the same
 * zip file and metadata.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;

import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A module whose data goes into export bundles and comes back from them.
 */
public interface ProductMigrationAware {

    String getModuleName();

    /**
     * How many bytes the module adds to a bundle.
     */
    BigInteger estimateSize() throws IOException;

    /**
     * Gathers what the module exports, before the bundle is written.
     */
    MigrationCallState collectExportData() throws IOException;

    /**
     * Writes this module's entries into a zip stream, using the state that collectExportData
     * returned.
     */
    void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception;

    /**
     * Fails when the bundle cannot be imported here.
     */
    void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException;

    /**
     * Declares no checked exception, so a bundle that cannot be taken has to be refused in
     * validate.
     */
    void importFrom(ZipFile zipFile, ExportBundleMetadata metadata);
}
