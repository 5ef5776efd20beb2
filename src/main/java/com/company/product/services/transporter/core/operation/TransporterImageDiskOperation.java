/*
 * Looks up the transporter disk image download link for the running product version. It reads
 * product update info from UpdateCheckService, then returns the entry keyed by the current short
 * version. An invalid signature, unreachable update info and a missing entry each become a
 * TransporterImageDiskException with its own localized message.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterImageDiskException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TransporterImageDiskOperation {
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private UpdateCheckService updateCheckService;


    public ProductUpdateCheckResponse.DownloadLinkInfo getNutanixTransporterDiskFileUrl() throws TransporterImageDiskException {
        ProductUpdateCheckResponse updateCheckResponse = null;
        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new TransporterImageDiskException(Lang.get("services.transporter.storage.disk.download.link.digital.signature.invalid"));
        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new TransporterImageDiskException(Lang.get("services.transporter.storage.disk.download.link.inaccessible"));
        }
        Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap = updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        // Example: with short version V, only the entry stored under exactly V is returned; a null
        // map, or one without V, gives the no-link error.
        if (productVersionNutanixTransporterDiskDownloadLinkMap != null && productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(currentProductVersion)) {
            return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
        } else {
            throw new TransporterImageDiskException(Lang.get("services.transporter.storage.disk.no.download.link"));
        }
    }
}
