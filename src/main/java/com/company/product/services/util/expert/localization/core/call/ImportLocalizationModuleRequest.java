package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ImportLocalizationModuleRequest {

    /** example: FORCE_UPGRADE */
    private IMPORT_MODE importMode;

    /** example: ALWAYS_DELETE */
    private DELETE_MODE sourceFileDeleteMode;

    private File file;

    /**
     * The userdata bundle import passes ALWAYS_KEEP and deletes the file itself only after the
     * import returns.
     */
    public enum DELETE_MODE {
        /**
         * Always delete the file when the operation is finished.
         */
        ALWAYS_DELETE,

        /**
         * Files are not deleted, file might be created.
         */
        ALWAYS_KEEP
    }

    public enum IMPORT_MODE {
        /**
         * Upgrade mode will be set determined automatically (compare the existing module version with the uploaded file)
         */
        AUTO,
        /**
         * The userdata bundle import always requests this mode.
         */
        FORCE_UPGRADE
    }

}
