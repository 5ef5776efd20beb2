/*
 * Catalogue of the scripts, modules and signal files that file recovery and file system listing
 * copy to a recovery target, each entry fixing its file name, source folder and whether it is run.
 * Callers turn an entry into an UploadResource with getUploadResource and add it to their upload
 * list, as SQL recovery does with the utility and logging modules.
 */
package com.company.product.services.rts.file.upload;

import com.company.product.services.rts.rts.core.upload.UploadResource;

/**
 * The files that file recovery and file system listing upload to a recovery target. The scripts
 * that do the work are run; the rest are modules and signals they use.
 */
public enum FileRecoveryUploadList {

    RTSUTILS_PSM1("rtsutils.psm1", Folders.UTILS, false),
    LOGSERVICE_PSM1("logservice.psm1", Folders.FILE, false),
    FILE_RECOVERY_SERVICE_PS1("filerecoveryservice.ps1", Folders.FILE, false),
    /**
     * Only the bat and sh launchers of file recovery and file listing have the run flag set; every
     * other entry is uploaded but not run.
     */
    FILE_RECOVERY_SERVICE_BAT("filerecoveryservice.bat", Folders.FILE, true),
    FILE_RECOVERY_SERVICE_SH("filerecoveryservice.sh", Folders.FILE, true),
    LIST_FILESYSTEM_PS1("listfilesystem.ps1", Folders.FILE, false),
    LIST_FILESYSTEM_BAT("listfilesystem.bat", Folders.FILE, true),
    LIST_FILESYSTEM_SH("listfilesystem.sh", Folders.FILE, true),
    JSON_SH("json.sh", Folders.FILE, false),
    MOUNT_SH("mount.sh", Folders.FILE, false),
    MOVE_ALL_RTS_SCRIPTING_FILES_BAT("movertsscriptingfiles.bat", Folders.FILE, false),
    MOVE_ALL_RTS_SCRIPTING_FILES_SH("movertsscriptingfiles.sh", Folders.FILE, false),
    STOP_SIGNAL("stop.signal", Folders.FILE, false),
    SEND_STOP_SIGNAL_BAT("sendstopsignal.bat", Folders.FILE, false),
    SEND_STOP_SIGNAL_SH("sendstopsignal.sh", Folders.FILE, false);

    private final String name;
    private final String folder;
    private final boolean execute;

    FileRecoveryUploadList(String name, String folder, boolean execute) {
        this.name = name;
        this.folder = folder;
        this.execute = execute;
    }

    /**
     * A new resource on every call, since callers set its system path and parameters.
     */
    public UploadResource getUploadResource() {
        return new UploadResource(name, folder, execute);
    }

    /**
     * Source folders of the entries; only rtsutils.psm1 comes from the shared utilities folder.
     */
    private static final class Folders {
        private static final String FILE = "scripting/rts/file/";
        private static final String UTILS = "scripting/utils/";
    }
}
