/*
 * Seeds the missing default branding images by copying them from the shipped set, pairing each
 * source with its target by array index.
 */
package com.company.product.services.branding.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

/**
 * The default branding images: each of {@link CommonConstants#INITIAL_BRANDING_FILES} (the default web
 * application's img/branding folder) is copied to its user data path ({@link CommonConstants#PATH_DEFAULT_BG}
 * and the others, in the same order) when it is missing there.
 */
@Component
public class BrandingServiceDefaults implements TenantLifecycleAware {

    /**
     * Must stay in the same order as INITIAL_BRANDING_FILES; the loop runs over this array's
     * length, so the source array needs at least as many entries.
     */
    private static final String[] TARGET_FILES = {CommonConstants.PATH_DEFAULT_BG, CommonConstants.PATH_DEFAULT_LOGO,
            CommonConstants.PATH_DEFAULT_TENANT_LOGO, CommonConstants.PATH_DEFAULT_FOOTER_LOGO, CommonConstants.PATH_DEFAULT_BOOKMARK_ICON};

    /**
     * Safe to repeat: a second call finds every target present and copies nothing.
     */
    public void initializeDefaultFiles() throws IOException {
        for (int i = 0; i < TARGET_FILES.length; i++) {
            File source = new File(CommonConstants.INITIAL_BRANDING_FILES[i]);
            File target = new File(TARGET_FILES[i]);
            // An existing target is never overwritten, so replaced images survive, and a missing
            // source is skipped. A copy failure stops the loop with an IOException and leaves the
            // earlier copies in place.
            if (!target.exists() && source.isFile()) {
                FileUtils.copyFile(source, target);
            }
        }
    }
}
