/*
 * Adds the share's username and password to a folder export request, with chained setters.
 */
package com.company.product.services.exportbackup.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to export backups to a CIFS share, with the share's login.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportToCifsRequest extends ExportToFolderRequest {

    private String username;
    private String password;

    /** The password is left out. */
    @Override
    public String toString() {
        // Appends only the username to the parent's text, so printing the request never shows the
        // password.
        return super.toString() + "{username='" + username + "'}";
    }
}
