/*
 * Resolves download links for the Windows transporter package and its dependencies. It reads
 * product update information through the inherited update-check service and turns update-check
 * failures into PackageStorageException after reporting them to the alerter. Only file names in
 * the shared supported-dependency set are accepted for dependency downloads. In dependency mode
 * the link is looked up by the target file's name in the VC redistributable map; otherwise it is
 * looked up by the running short product version in the Windows transporter map.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterWindowsPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * Random on each process start, so it cannot be relied on across restarts.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    public boolean isDependencyDownloadSupported(String fileName) {
        // Membership in the shared constant set decides support, so adding a dependency file means
        // adding its name there.
        return PackageStorageConstants.DEPENDENT_FILES_DOWNLOAD_SUPPORTED.contains(fileName);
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

        if (dependencyMode) {
            // This map is keyed by file name rather than product version and holds bare URL
            // strings instead of DownloadLinkInfo entries.
            Map<String, String> vcRedistDownloadLinkMap = updateCheckResponse.getVcRedistDownloadLinkMap();
            if (vcRedistDownloadLinkMap == null || !vcRedistDownloadLinkMap.containsKey(targetFile.getName()))
                throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.no.link", targetFile.getName()));
            else
                return new DownloadLinkInfo().setLink(vcRedistDownloadLinkMap.get(targetFile.getName())).setHash(null);
        } else {
            Map<String, DownloadLinkInfo> productVersionWindowsTransporterDownloadLinkMap = updateCheckResponse.getProductVersionWindowsTransporterDownloadLinkMap();
            String currentProductVersion = VersionService.getProductVersion().getShortVersion();
            // A null map and a missing version entry both raise the same error naming the target
            // file.
            if (productVersionWindowsTransporterDownloadLinkMap == null || !productVersionWindowsTransporterDownloadLinkMap.containsKey(currentProductVersion))
                throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.no.link", targetFile.getName()));
            else
                return productVersionWindowsTransporterDownloadLinkMap.get(currentProductVersion);
        }
    }
}
