package com.company.product.services.branding.core;

import com.company.product.services.branding.core.model.BrandingInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class BrandingResolverTest {

    @Test
    void noLogoSettingGivesNoLogoForTheReportHeader() throws Exception {
        // the settings as read when the logo setting holds no value
        BrandingResolver resolver = new BrandingResolver() {
            @Override
            public BrandingInfo getSettings() {
                return new BrandingInfo();
            }
        };
        assertNull(resolver.getLogoPath());
    }
}
