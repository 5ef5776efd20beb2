/*
 * Picks the agent package link for the current product version from the update-check response's
 * agent wrapper map, choosing the Linux or Windows entry. Hashing, validation and messages come
 * from the base class.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfoWrapper;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadAgentPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

  /**
   * Generated once per class load; every instance shares it, so agent downloads serialize only
   * with each other.
   */
  private static final String OPERATION_UUID = UUID.randomUUID().toString();

  @Override
  public String getOperationUuid() {
    return OPERATION_UUID;
  }

  @Override
  protected DownloadLinkInfo getDownloadInfo(
      PACKAGE_OS packageOs, File targetFile, boolean dependencyMode)
      throws PackageStorageException {

    ProductUpdateCheckResponse updateCheckResponse;
    try {
      // Signature failures and other update-check failures are logged and mapped to separate
      // generic messages.
      updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
    } catch (SignatureNotValidException ex) {
      alerter.error(ex);
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.download.generic.link.digital.signature.invalid"));
    } catch (UpdateCheckServiceException e) {
      alerter.error(e);
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.download.generic.link.inaccessible"));
    }

    Map<String, DownloadLinkInfoWrapper> productVersionAgentDownloadLinkMap =
        updateCheckResponse.getProductVersionAgentDownloadLinkMap();

    // The short product version is the map key.
    String currentProductVersion = VersionService.getProductVersion().getShortVersion();

    // A missing map and a missing version entry raise different messages, link1 and link2.
    if (productVersionAgentDownloadLinkMap == null) {
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.agent.no.download.link1"));
    }

    if (!productVersionAgentDownloadLinkMap.containsKey(currentProductVersion)) {
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.agent.no.download.link2"));
    }

    DownloadLinkInfoWrapper wrapper = productVersionAgentDownloadLinkMap.get(currentProductVersion);
    // Any packageOs other than LINUX gets the Windows link; no other value is rejected here.
    return packageOs == PACKAGE_OS.LINUX ? wrapper.getLinux() : wrapper.getWindows();
  }
}
