/*
 * Resolves the download link for the current product version from the update-check response. Linux
 * links come from a plain map, Windows links from the windows entry of a wrapper map, and any
 * other OS is rejected. Staleness is decided by comparing the version entries of the local and
 * remote archives instead of hashes, and validation does nothing.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfoWrapper;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ArchiveUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadActiveDirectConnectPackageIntegration
    extends AbstractDownloadTransporterPackageIntegration {

  /**
   * Generated once per class load and shared by all instances. It keys the operation that keeps
   * downloads of this package from running in parallel, separate from other integrations.
   */
  private static final String OPERATION_UUID = UUID.randomUUID().toString();

  private static final String PRODUCT_TYPE_WINDOWS_TOKEN = "windows";

  private static final String PRODUCT_TYPE_LINUX_TOKEN = "linux";

  private static final String VERSION_FILE = "version";
  private static final String EXE_EXTENSION = ".exe";

  @Override
  protected DownloadLinkInfo getDownloadInfo(
      PACKAGE_OS packageOs, File targetFile, boolean dependencyMode)
      throws PackageStorageException {
    ProductUpdateCheckResponse updateCheckResponse;
    try {
      // A bad signature and other update-check failures are logged and turned into distinct
      // messages.
      updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
    } catch (SignatureNotValidException ex) {
      alerter.error(ex);
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.download.generic.link.digital.signature.invalid"));
    } catch (UpdateCheckServiceException ex) {
      alerter.error(ex);
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.download.generic.link.inaccessible"));
    }

    // The short product version is the key in both link maps, so a response without an entry for
    // it fails with the OS token in the message.
    String currentVersion = VersionService.getProductVersion().getShortVersion();
    if (packageOs == PACKAGE_OS.LINUX) {
      Map<String, DownloadLinkInfo> linkMap =
          updateCheckResponse.getProductVersionLinuxTransporterDownloadLinkMap();
      if (linkMap != null && linkMap.containsKey(currentVersion)) {
        return linkMap.get(currentVersion);
      } else {
        throw new PackageStorageException(
            Lang.get("services.transporter.storage.download", PRODUCT_TYPE_LINUX_TOKEN));
      }
    } else if (packageOs == PACKAGE_OS.WINDOWS) {
      Map<String, ProductUpdateCheckResponse.DownloadLinkInfoWrapper> linkWrapperMap =
          updateCheckResponse.getProductVersionActiveTransporterDownloadLinkMap();
      if (linkWrapperMap != null && linkWrapperMap.containsKey(currentVersion)) {
        DownloadLinkInfoWrapper wrapper = linkWrapperMap.get(currentVersion);
        return wrapper.getWindows();
      } else {
        throw new PackageStorageException(
            Lang.get("services.transporter.storage.download", PRODUCT_TYPE_WINDOWS_TOKEN));
      }
    } else {
      // Any PACKAGE_OS value other than LINUX and WINDOWS has no link here.
      throw new PackageStorageException(
          Lang.get("services.transporter.storage.download.generic.link.inaccessible"));
    }
  }

  /**
   * No-op, so both validatePackage calls in runDownload always pass for this package.
   */
  @Override
  public void validatePackage(File packageFile) throws PackageStorageException {}

  @Override
  public String getOperationUuid() {
    return OPERATION_UUID;
  }

  /**
   * An existing .exe package is always downloaded again. Otherwise the version entries of the
   * local and the remote tar.gz archives are compared, and the package is downloaded when the
   * local version is lower or either version can't be read.
   */
  @Override
  protected boolean isDownloadRequired(
      File targetFile, String downloadUrl, DownloadLinkInfo linkInfo) throws Exception {
    try {
      boolean download = false;
      // Stays the n/a text unless a version is unreadable, so a normal comparison logs n/a as the
      // reason.
      String reason = Lang.get("common.na");
      // isFile excludes a directory named like an .exe, and the check ignores case, so PKG.EXE
      // counts too.
      if (targetFile.isFile() && targetFile.getName().toLowerCase().endsWith(EXE_EXTENSION)) {
        // the version of an .exe package can't be peeked, so it is downloaded
        return true;
      }
      String localVersion =
          ArchiveUtils.extractTarGzEntryContentAsString(targetFile, VERSION_FILE, true);
      // The remote entry is read straight from the resolved download URL, before any full
      // download.
      String remoteVersion =
          ArchiveUtils.extractTarGzEntryContentAsString(new URL(downloadUrl), VERSION_FILE, true);
      if (localVersion == null || remoteVersion == null) {
        download = true;
        reason = Lang.get("services.active.transporter.storage.download.reason");
      } else {
        // A local version equal to or above the remote one leaves download false, so the stored
        // archive is reused.
        int result = VersionComparator.compare(localVersion, remoteVersion, 4);
        if (result < 0) {
          download = true;
        }
      }
      alerter.l7info(
          "services.active.transporter.storage.download.check.result",
          download,
          reason,
          localVersion,
          remoteVersion);
      return download;
    } catch (Exception ex) {
      // In the base class a failing check falls back to a full download. Here any error is logged
      // and returns false, which keeps the stored file.
      alerter.error(ex);
      return false;
    }
  }
}
