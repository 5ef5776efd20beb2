/*
 * Gives migration modules their bundle layout. Every entry path is built from the tenant id and
 * the module name, so modules never share folders.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base of the migration modules: each keeps its entries under
 * {@code tenants/<tid>/<module name>/} in the bundle.
 */
public abstract class AbstractProductMigration implements ProductMigrationAware {

    /**
     * The folder of the module's entries of the tenant.
     */
    protected String getTargetPath(String tid) {
        // E.g. tid "t1" and module "jobs" give "tenants/t1/jobs/"; the trailing slash lets a file
        // name be appended directly.
        return "tenants/" + tid + "/" + getModuleName() + "/";
    }

    /**
     * The module's entry of the tenant, null when the bundle has none.
     */
    protected ZipEntry getEntry(ZipFile zipFile, String tid, String fileName) {
        return zipFile.getEntry(getTargetPath(tid) + fileName);
    }
}
