/*
 * Shared constants for migration operations: the metadata file name, one pretty-printing Gson
 * instance created when the class loads, and a static bundle format version starting at 1.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

public abstract class AbstractMigrationOperation extends AbstractOperation {

    protected static final String METADATA_FILE = "metadata.txt";
    protected static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();
    protected static int EXPORT_BUNDLE_FORMAT_VERSION = 1;

}
