/*
 * Immutable holder. Lombok generates one constructor that takes all six values in field order,
 * driverClass first and password last, plus a getter for each. There are no setters.
 */
package com.company.product.updater.database.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The database settings to write to the userdata configuration.
 */
@Getter
@AllArgsConstructor
public class OverwriteDatabaseSettingsRequest {

    private final String driverClass;
    private final String dialect;
    private final String url;
    private final String databasePath;
    private final String user;
    private final String password;
}
