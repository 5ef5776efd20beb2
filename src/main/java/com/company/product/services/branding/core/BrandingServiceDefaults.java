package com.company.product.services.branding.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The default branding images: copied from the class path folder {@value #RESOURCE_FOLDER} to
 * {@value #TARGET_FOLDER} when they are missing there.
 */
@Component
public class BrandingServiceDefaults implements TenantLifecycleAware {

    public static final String RESOURCE_FOLDER = "branding/";
    public static final String TARGET_FOLDER = "userdata/branding";

    private static final List<String> DEFAULT_FILES = Arrays.asList(
            "background.jpg", "logo.png", "footer-logo.png", "tenant-logo.png", "favicon.png");

    public void initializeDefaultFiles() throws IOException {
        File dir = new File(TARGET_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        for (String name : DEFAULT_FILES) {
            File target = new File(dir, name);
            if (target.exists()) {
                continue;
            }
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(RESOURCE_FOLDER + name)) {
                if (in != null) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
