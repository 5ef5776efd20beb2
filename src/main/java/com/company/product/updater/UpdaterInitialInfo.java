/*
 * Immutable bundle of the startup values the updater works with. Lombok generates a getter per
 * field and a constructor that takes all seven in declaration order, so callers must pass them in
 * that order.
 */
package com.company.product.updater;

import com.company.product.services.util.version.model.ProductVersion;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the updater works with: the product's version, the tenancy mode, the master tenant, the
 * query that tells an empty database, and the change logs.
 */
@Getter
@AllArgsConstructor
public class UpdaterInitialInfo {

    private final ProductVersion productVersion;
    private final boolean multitenancyModeEnabled;
    private final String masterTid;
    private final String checkInitializedQuery;
    private final String hibernateConfigPath;
    private final String initialChangelogPath;
    private final String masterChangelogPath;
}
