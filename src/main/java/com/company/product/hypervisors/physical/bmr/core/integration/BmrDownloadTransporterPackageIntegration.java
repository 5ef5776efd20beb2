/*
 * Supplies the BMR ISO download to the inherited package download flow. The download link and
 * checksum come from the product update information: the map of ISO entries is keyed by the
 * current short product version, and the matching entry is turned into a generic link info. A
 * download is requested on every run, and the operation is identified by a UUID that is generated
 * once per class load.
 */
package com.company.product.hypervisors.physical.bmr.core.integration;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.operation.AbstractDownloadTransporterPackageIntegration;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * BMR ISO download integration.
 */
@Component
public class BmrDownloadTransporterPackageIntegration extends AbstractDownloadTransporterPackageIntegration {


    /*
     * Fields
     */

    /**
     * Operation UUID.
     */
    private final static String OPERATION_UUID = UUID.randomUUID().toString();


    /*
     * Overrides
     */

    @Override
    public String getOperationUuid() {

        // Generated once when the class loads, so the value is the same for the whole process but
        // differs after each restart.
        return OPERATION_UUID;
    }



    @Override
    protected boolean isDownloadRequired(File targetFile, String downloadUrl, ProductUpdateCheckResponse.DownloadLinkInfo linkInfo) throws Exception {

        // Returns true whatever the target file holds, so any existing file is downloaded again.
        return true;
    }


    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(PackageStorageConstants.PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException {

        //
        // Read the product update information
        //

        ProductUpdateCheckResponse updateCheckResponse;

        // updateCheckService and alerter come from the base class; each failure is logged before
        // it is replaced by a localized PackageStorageException.
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);

        } catch (SignatureNotValidException ex) {

            // A bad digital signature gets its own message, separate from the generic
            // inaccessible-link case.
            alerter.error(ex);

            throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.link.digital.signature.invalid"));

        } catch (UpdateCheckServiceException ex) {

            alerter.error(ex);

            throw new PackageStorageException(Lang.get("services.transporter.storage.download.generic.link.inaccessible"));
        }


        //
        // Get the correct link and checksum based on the release version
        //

        String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        // Entries are looked up by the short version string, so an entry for any other version is
        // ignored even if it exists.
        Map<String, ProductUpdateCheckResponse.BmrDownloadLinkInfo> bmrIsoMap = updateCheckResponse.getBmrIsoMap();

        // A missing map and a map without the current version raise different messages, which
        // tells the two cases apart.
        if (bmrIsoMap == null) {

            throw new PackageStorageException(Lang.get("services.transporter.storage.bmr.iso.no.download.link1"));

        } else if (!bmrIsoMap.containsKey(currentProductVersion)) {

            throw new PackageStorageException(Lang.get("services.transporter.storage.bmr.iso.no.download.link2"));
        }


        //
        // Create a link info object containing the BMR ISO download information.
        //

        ProductUpdateCheckResponse.BmrDownloadLinkInfo info = bmrIsoMap.get(currentProductVersion);

        // The entry's checksum becomes the link info hash; packageOs, targetFile and
        // dependencyMode play no part in the result.
        return new ProductUpdateCheckResponse.DownloadLinkInfo().setLink(info.getLink()).setHash(info.getChecksum());
    }

}
