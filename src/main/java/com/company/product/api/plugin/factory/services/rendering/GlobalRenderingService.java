package com.company.product.api.plugin.factory.services.rendering;

import com.company.product.services.plugin.core.services.RenderingServiceImpl;

/**
 * Static access to the program's RenderingService for code that has no service at hand, such as
 * toString methods.
 */
public final class GlobalRenderingService {

    /**
     * Created during class initialization and never replaced.
     */
    private static final RenderingService RENDERING_SERVICE = new RenderingServiceImpl();

    /**
     * The private constructor keeps the class static-only.
     */
    private GlobalRenderingService() {
    }

    public static String obfuscatePassword(String value) {
        return RENDERING_SERVICE.obfuscatePassword(value);
    }
}
