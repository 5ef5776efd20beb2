/*
 * Requests installation of a license file and extends AsyncSupportedRequest; Lombok's equals and
 * hashCode also compare inherited fields, and setters chain.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class InstallLicenseRequest extends AsyncSupportedRequest {

    private File licenseFile;
    private boolean removeFileWhenDone;
}
