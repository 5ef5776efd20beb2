/*
 * Static helpers for the vCloud job code. They test a vid's type prefix, check the make-up of a
 * job's source objects, strip the request id from director error messages, and choose the storage
 * of a recovered VM. The class holds only a compiled pattern and cannot be instantiated.
 */
package com.company.product.hypervisors.vcloud.util;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Helpers of the vCloud jobs: which kind of item a source vid names, how the sources of a job are
 * made up, and where a recovered VM is stored.
 */
public final class VcloudJobUtils {

    /**
     * The request id vCloud Director puts in front of its error messages, e.g.
     * "[ 5b1c0e6a-... ] The operation failed.".
     */
    private static final Pattern REQUEST_ID_PREFIX = Pattern.compile("^\\s*\\[\\s*[^\\]]*\\]\\s*");

    private VcloudJobUtils() {
    }

    public static boolean isVapp(@N String vid) {
        return isType(vid, VcloudConstants.TYPE.VCLOUD_VAPP);
    }

    public static boolean isVdcStorageProfile(@N String vid) {
        return isType(vid, VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE);
    }

    /**
     * True when every source of the job is a VM, so no vApp is among them.
     */
    public static boolean areAllSourceObjectsVm(Collection<? extends SourceObject> sourceObjects) {
        // An empty collection gives true, since there is no source that fails the test.
        for (SourceObject sourceObject : sourceObjects) {
            if (!InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no source of the job is a VM taken in through its vApp.
     */
    public static boolean areNoChildJobObjects(Collection<? extends SourceObject> sourceObjects) {
        // An empty collection gives true as well.
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject instanceof ChildJobObject) {
                return false;
            }
        }
        return true;
    }

    /**
     * A vCloud Director error message without the request id in front of it.
     */
    public static String fixErrorMessage(@N String message) {
        if (message == null) {
            return null;
        }
        // Only one leading bracketed part is removed: "[ a ] [ b ] Failed" becomes "[ b ] Failed".
        // A message without one is only trimmed.
        return REQUEST_ID_PREFIX.matcher(message).replaceFirst("").trim();
    }

    /**
     * The storage profile a recovered VM goes to: its own, or that of its vApp's job object when
     * it names none.
     */
    public static String resolveStorageVidBySourceObject(SourceObject sourceObject) {
        String storageVid = sourceObject.getTargetStorageVid();
        // The parent's storage is used only when the source names none, is a ChildJobObject and
        // has a parent set. Otherwise the result can still be null.
        if (storageVid == null && sourceObject instanceof ChildJobObject
                && ((ChildJobObject) sourceObject).getParentJobObject() != null) {
            storageVid = ((ChildJobObject) sourceObject).getParentJobObject().getTargetStorageVid();
        }
        return storageVid;
    }

    /**
     * Compares the type name with the prefix of the vid. A null vid gives false without calling
     * fromVid, so isVapp and isVdcStorageProfile accept null.
     */
    private static boolean isType(@N String vid, VcloudConstants.TYPE type) {
        return vid != null && type.getTypeName().equals(InventoryTypeService.fromVid(vid).getOne());
    }
}
