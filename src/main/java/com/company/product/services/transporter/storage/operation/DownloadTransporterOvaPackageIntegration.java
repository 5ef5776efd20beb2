/*
 * Downloads the transporter virtual appliance packaged as an OVA, customising the generic download
 * flow of the abstract base class. It validates an existing OVA file and decides whether a fresh
 * download is needed by comparing the OVF descriptor of the local file with the one read from the
 * download URL. It supplies appliance-specific message keys for URL, timeout and checksum
 * failures. It takes the link for the running short product version from the VMware appliance link
 * map in the update information.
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
import com.company.product.utils.OvaFileUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterOvaPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public void validatePackage(File packageFile) throws PackageStorageException {
        // A file that does not exist passes validation silently; only an existing file that
        // OvaFileUtils rejects raises an error.
        if (!packageFile.exists()) return;

        if (!OvaFileUtils.isValid(packageFile))
            throw new PackageStorageException(Lang.get("services.transporter.storage.va.corrupted.or.incorrect.format"));
    }
    
    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    protected boolean isDownloadRequired(File targetFile, String downloadUrl, DownloadLinkInfo linkInfo) throws Exception {
        boolean download = false;
        // Stays as the not-applicable text when both versions match, the one path that sets no
        // other reason.
        String reason = Lang.get("common.na");

        String localOvfDescriptor = OvaFileUtils.readOvfDescriptor(targetFile);
        String remoteOvfDescriptor = OvaFileUtils.readOvfDescriptor(downloadUrl);

        if (!StringUtils.isEmpty(localOvfDescriptor) && !StringUtils.isEmpty(remoteOvfDescriptor)) {
            String localVersion = OvaFileUtils.readOvfVersion(localOvfDescriptor);
            String remoteVersion = OvaFileUtils.readOvfVersion(remoteOvfDescriptor);

            if (!StringUtils.isEmpty(localVersion) && !StringUtils.isEmpty(remoteVersion)) {
                if (!localVersion.equalsIgnoreCase(remoteVersion)) {
                    download = true;
                    reason = Lang.get("services.transporter.storage.va.download.reason3", localVersion, remoteVersion);
                }
            } else {
                // Reached only when the outer check found both descriptors non-empty, so calling
                // equals on the local one cannot hit null.
                if (localOvfDescriptor.equals(remoteOvfDescriptor)) {
                    reason = Lang.get("services.transporter.storage.va.download.reason4");
                } else {
                    download = true;
                    reason = Lang.get("services.transporter.storage.va.download.reason2");
                }
            }
        } else {
            download = true;
            reason = Lang.get("services.transporter.storage.va.download.reason1");
        }

        // The decision and its reason are logged for every outcome before returning.
        alerter.l7info("services.transporter.storage.va.download.check.result", download, reason);

        return download;
    }

    @Override
    protected String getDownloadFailedOnUrlDetectionKey() {
        return "services.transporter.storage.va.inaccessible";
    }

    @Override
    protected String getDownloadTimedOutKey() {
        return "services.transporter.storage.va.download.timed.out";
    }

    @Override
    protected String getDownloadFailedOnWrongHashKey() {
        return "services.transporter.storage.va.download.checksum.invalid";
    }

    @Override
    protected DownloadLinkInfo getDownloadInfo(PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            // The appliance uses its own signature and inaccessible-link message keys instead of
            // the generic ones.
            throw new PackageStorageException(Lang.get("services.transporter.storage.va.download.link.digital.signature.invalid"));
        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.get("services.transporter.storage.va.download.link.inaccessible"));
        }

        Map<String, DownloadLinkInfo> productVersionVmwareTransporterVaDownloadLinkMap = updateCheckResponse.getProductVersionVmwareTransporterVaDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        // Unlike the other platforms, a missing map and a missing entry for the current version
        // raise two different message keys.
        if (productVersionVmwareTransporterVaDownloadLinkMap == null)
            throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.download.link1"));
        else if (!productVersionVmwareTransporterVaDownloadLinkMap.containsKey(currentProductVersion))
            throw new PackageStorageException(Lang.get("services.transporter.storage.va.no.download.link2"));
        else
            return productVersionVmwareTransporterVaDownloadLinkMap.get(currentProductVersion);
    }
}
