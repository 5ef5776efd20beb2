/*
 * Resolves the download link for the Java-based transporter package. It reads product update
 * information through the inherited update-check service, and reports a signature failure or any
 * other update-check failure to the alerter before rethrowing it as a PackageStorageException. It
 * then picks the entry for the running product's short version from the Windows Java transporter
 * link map. The rest of the download flow lives in the abstract base class, which calls
 * getDownloadInfo.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterJavaPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * Generated once when the class is initialised, so the identifier stays the same for the life
     * of the process but differs from one run to the next.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();
    
    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    protected DownloadLinkInfo getDownloadInfo(PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.link.digital.signature.invalid"));
        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.link.inaccessible"));
        }

        // The OS, target file and dependency mode are all ignored, so every call looks up this
        // same map, keyed by short product version.
        Map<String, DownloadLinkInfo> productVersionWindowsJavaTransporterDownloadLinkMap = updateCheckResponse.getProductVersionWindowsJavaTransporterDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        if (productVersionWindowsJavaTransporterDownloadLinkMap == null || !productVersionWindowsJavaTransporterDownloadLinkMap.containsKey(currentProductVersion))
            throw new PackageStorageException(Lang.get("services.transporter.storage.java.no.download.link"));
        else
            return productVersionWindowsJavaTransporterDownloadLinkMap.get(currentProductVersion);
    }
}
