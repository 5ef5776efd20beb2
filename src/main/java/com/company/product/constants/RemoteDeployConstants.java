/*
 * Each installer list is computed once, when the class is first initialized, from the product
 * version the version service reports. The lists are single-element singletonList values, so add
 * or set on them throws UnsupportedOperationException. The L in 500L makes the free space product
 * a long: 500 * 1024 * 1024 = 524,288,000 bytes.
 */
package com.company.product.constants;

import com.company.product.services.util.version.VersionService;

import java.util.Collections;
import java.util.List;

/**
 * What the remote deployments need: the versions of the installers that ship with the product
 * (the first is the one installed, all are accepted) and the free space a Windows host needs.
 */
public final class RemoteDeployConstants {

    /**
     * The journal service and IO filter daemon installers ship with the product and carry its
     * version.
     */
    public static final List<String> VERSION_JOURNAL_SERVICE_INSTALLER =
            Collections.singletonList(VersionService.getProductVersion().getVersion());

    public static final List<String> VERSION_IO_FILTER_DAEMON_INSTALLER =
            Collections.singletonList(VersionService.getProductVersion().getVersion());

    /**
     * 500 MiB.
     */
    public static final long WINDOWS_MIN_FREE_SPACE_BYTES = 500L * 1024 * 1024;

    private RemoteDeployConstants() {
    }
}
