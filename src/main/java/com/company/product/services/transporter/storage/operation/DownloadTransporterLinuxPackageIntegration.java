/*
 * Resolves the download link for the Linux transporter package from the product update
 * information. It reads that information through the inherited update-check service and reports
 * failures to the alerter before rethrowing them as PackageStorageException. Dependency downloads
 * are accepted for any file name. In dependency mode the link comes from the Linux Java
 * transporter map rather than the Linux transporter map.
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
public class DownloadTransporterLinuxPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    private static final String OPERATION_UUID = UUID.randomUUID().toString();
    
    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }
    
    @Override
    public boolean isDependencyDownloadSupported(String fileName) {
        return true;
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

        // Both maps are keyed by the short product version, and dependencyMode only chooses
        // between them; for example, true selects the Linux Java transporter map.
        Map<String, DownloadLinkInfo> linkMap = dependencyMode
                    ? updateCheckResponse.getProductVersionLinuxJavaTransporterDownloadLinkMap()
                    : updateCheckResponse.getProductVersionLinuxTransporterDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        // A missing map and a missing version entry give the same error, which names the target
        // file so the message says which package had no link.
        if (linkMap == null || !linkMap.containsKey(currentProductVersion))
            throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.no.link", targetFile.getName()));
        else
            return linkMap.get(currentProductVersion);
    }
    
}
