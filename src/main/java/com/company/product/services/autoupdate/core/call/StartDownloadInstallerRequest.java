package com.company.product.services.autoupdate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Asks to download the installer of the new version.
 */
public class StartDownloadInstallerRequest extends AsyncSupportedRequest {
}
