/*
 * Resolves the disk package link for the current product version from the disk download link map
 * in the update-check response. It overrides the three message keys, so hash, timeout and
 * inaccessible-URL failures report disk-specific texts. Hash checking and the staleness decision
 * come from the base class.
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
public class DownloadTransporterDiskPackageIntegration
    extends AbstractDownloadTransporterPackageIntegration {

  /**
   * Generated once per class load and shared by all instances, so disk downloads serialize only
   * with each other.
   */
  private static final String OPERATION_UUID = UUID.randomUUID().toString();

  @Override
  public String getOperationUuid() {
    return OPERATION_UUID;
  }

  /**
   * Used by runDownload when the SHA-256 of the fetched file differs from the one in the link
   * info.
   */
  @Override
  protected String getDownloadFailedOnWrongHashKey() {
    return "services.transporter.storage.disk.download.checksum.invalid";
  }

  /**
   * Used when the HTTP download times out.
   */
  @Override
  protected String getDownloadTimedOutKey() {
    return "services.transporter.storage.disk.download.timed.out";
  }

  /**
   * Used when the existence check of the link URL fails.
   */
  @Override
  protected String getDownloadFailedOnUrlDetectionKey() {
    return "services.transporter.storage.disk.inaccessible";
  }

  @Override
  protected DownloadLinkInfo getDownloadInfo(
      PACKAGE_OS packageOs, File targetFile, boolean dependencyMode)
      throws PackageStorageException {
    ProductUpdateCheckResponse updateCheckResponse;
    try {
      // Update-check failures map to disk-specific messages rather than the generic ones the other
      // integrations use.
      updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
    } catch (SignatureNotValidException ex) {
      alerter.error(ex);
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.disk.download.link.digital.signature.invalid"));
    } catch (UpdateCheckServiceException e) {
      alerter.error(e);
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.disk.download.link.inaccessible"));
    }

    Map<String, DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap =
        updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();

    String currentProductVersion = VersionService.getProductVersion().getShortVersion();

    // A missing map and a missing entry for the short product version both end in the same no-link
    // message.
    if (productVersionNutanixTransporterDiskDownloadLinkMap != null
        && productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(
            currentProductVersion)) {
      return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
    } else {
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.disk.no.download.link"));
    }
  }
}
