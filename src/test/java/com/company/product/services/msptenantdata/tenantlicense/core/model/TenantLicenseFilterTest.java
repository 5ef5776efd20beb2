/*
 * Tests the static helpers of TenantLicenseFilter, which check request sort fields, map them to
 * query columns and find filter constants by their value. Only a field that is accepted ever comes
 * back as a column text.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.model;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TenantLicenseFilterTest {

    @Test
    void onlyKnownSortFieldsReachTheQueryAndOnlyAsTheirColumn() {
        // A known field resolves to its column expression, which differs from the field name;
        // tenantName, for example, becomes the lower-cased tenant.name.
        assertEquals(Optional.of("LOWER(tenant.name)"), TenantLicenseFilter.validateAndResolveSortColumn("tenantName"));
        assertEquals(Optional.of("tl.usedWorkloads"), TenantLicenseFilter.validateAndResolveSortColumn("usedWorkloads"));
        assertTrue(TenantLicenseFilter.isValidSortField("allocatedM365Users"));

        // licenseMode is not a sort field, and null is invalid. A column text with a second SQL
        // statement appended is neither valid nor resolved and gives an empty Optional.
        assertFalse(TenantLicenseFilter.isValidSortField("licenseMode"));
        assertFalse(TenantLicenseFilter.isValidSortField("tenant.name; DROP TABLE TENANTS"));
        assertFalse(TenantLicenseFilter.isValidSortField(null));
        assertEquals(Optional.empty(), TenantLicenseFilter.validateAndResolveSortColumn("tenant.name; DROP TABLE TENANTS"));
    }

    @Test
    void allocatedCountsSortByTheirOwnRankingAndFiltersAreFoundByField() {
        // The two allocated counts are marked for their own ranking, while usedWorkloads is sorted
        // as a plain column.
        assertTrue(TenantLicenseFilter.isCustomCaseSortField("allocatedWorkloads"));
        assertTrue(TenantLicenseFilter.isCustomCaseSortField("allocatedM365Users"));
        assertFalse(TenantLicenseFilter.isCustomCaseSortField("usedWorkloads"));

        // getByValue looks a constant up by its field value, usedTotalNasSize here; the constant's
        // own name is not a value, so looking that up gives null.
        assertEquals(TenantLicenseFilter.FILESHAREBACKUPSIZE, TenantLicenseFilter.getByValue("usedTotalNasSize"));
        assertNull(TenantLicenseFilter.getByValue("FILESHAREBACKUPSIZE"));
    }
}
