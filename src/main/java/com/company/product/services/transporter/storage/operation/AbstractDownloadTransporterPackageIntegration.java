/*
 * Downloads a package to a target file and lets only one download per integration run at a time.
 * The first caller registers an operation under the subclass's getOperationUuid value and
 * downloads. Concurrent callers poll that operation, relaying its progress, until it is
 * unregistered. A download gets link info from the subclass and confirms the URL is reachable. It
 * skips the fetch when the existing file validates and is not stale; otherwise it fetches into a
 * .tmp sibling, checks its SHA-256 and validation, then renames it over the target. Subclasses
 * supply the link lookup and UUID, and may override message keys, validation and the staleness
 * check.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.operations.DownloadTransporterPackageOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDownloadTransporterPackageIntegration
    implements DownloadTransporterPackageIntegration {

  @Autowired
  @Qualifier("AlerterTransporter")
  protected Alerter alerter;

  @Autowired
  protected OperationService operationService;

  @Autowired
  protected UpdateCheckService updateCheckService;

  /**
   * Poll interval in milliseconds for a waiting caller: 15000 means the owner's operation is
   * checked every 15 seconds.
   */
  private static final long WAIT_CHECK_DOWNLOAD_PACKAGE = 15000;

  /**
   * Static, so one monitor is shared by every subclass; it guards only the check-then-register
   * step in download.
   */
  protected static final Object LOCK = new Object();

  @Override
  public void run(
      final File targetFile,
      final PACKAGE_OS packageOs,
      final boolean dependencyMode,
      final ProgressListener progressListener)
      throws PackageStorageException {
    // A failure is rethrown only when no target file exists. If a file such as the previous
    // package is on disk, the error is logged and that file stays in use.
    try {
      download(targetFile, packageOs, dependencyMode, progressListener);
    } catch (Throwable t) {
      if (!targetFile.exists()) {
        throw t;
      } else { // continue
        alerter.error(t);
      }
    }
  }

  private void download(
      final File targetFile,
      final PACKAGE_OS packageOs,
      final boolean dependencyMode,
      final ProgressListener progressListener)
      throws PackageStorageException {
    // Only the caller that registered the operation runs the download and unregisters it in the
    // finally block.
    boolean operationCreated = false;
    try {
      // Double-checked: the outer lookup avoids taking LOCK when a download is already running,
      // and the inner one under LOCK stops two callers from both registering.
      if (getOperation() == null) {
        synchronized (LOCK) {
          if (getOperation() == null) {
            registerOperation(progressListener);
            operationCreated = true;
          }
        }
      }
      if (operationCreated) {
        runDownload(targetFile, packageOs, dependencyMode, progressListener);
      } else {
        waitForDownloadInOtherThread(progressListener);
      }
      // Checked on both paths, so a waiting caller also fails here when its owner finished without
      // producing the file.
      if (!targetFile.exists()) {
        throw new PackageStorageException(
            Lang.get(
                "services.transporter.storage.no.file.after.download", targetFile.getName()));
      }
    } catch (Throwable t) {
      // Every failure, including the one thrown just above, is wrapped in a fresh
      // PackageStorageException.
      throw new PackageStorageException(t);
    } finally {
      // Unregistering in finally ends the polling loop of waiting callers even when this download
      // failed.
      if (operationCreated) {
        unregisterOperation();
      }
    }
  }

  /**
   * Runs only in the operation owner. Any failure inside is wrapped in PackageStorageException,
   * after the .tmp file is deleted if one was started.
   */
  private void runDownload(
      final File targetFile,
      final PACKAGE_OS packageOs,
      final boolean dependencyMode,
      final ProgressListener progressListener)
      throws PackageStorageException {
    // Set just before the fetch starts, so the catch block deletes the .tmp file only once its
    // path is known.
    boolean deleteTemporaryFile = false;
    File temporaryFile = null;
    try {
      String targetFileName = targetFile.getName();

      DownloadLinkInfo linkInfo = getDownloadInfo(packageOs, targetFile, dependencyMode);

      String url = linkInfo.getLink();
      alerter.l7info("services.transporter.storage.download.url", targetFileName, url);

      // Check link existence
      ExistsResponse existsResponse = HttpUtils.exists(url);
      // For an unreachable URL, the exception is logged if there is one, else the HTTP status when
      // it is non-zero. The method always aborts with the subclass's inaccessible-link key.
      if (!existsResponse.isExists()) {
        if (existsResponse.getException() != null) {
          alerter.error(existsResponse.getException());
        } else if (existsResponse.getHttpCode() != 0) {
          alerter.l7error(
              "services.transporter.storage.download.failed",
              targetFileName,
              existsResponse.getHttpCode(),
              existsResponse.getHttpMessage());
        }
        throw new PackageStorageException(Lang.get(getDownloadFailedOnUrlDetectionKey()));
      }

      // Setup correct url (without redirections)
      url = existsResponse.getTargetUrl().toExternalForm();

      // Check for download requires
      boolean downloadRequired = true;
      boolean oldFileExists = targetFile.exists();
      if (oldFileExists) {
        // A stored file that fails validation or the up-to-date check is not fatal: the error is
        // logged and downloadRequired stays true.
        try {
          validatePackage(targetFile);
          if (!isDownloadRequired(targetFile, url, linkInfo)) {
            downloadRequired = false;
          }
        } catch (Throwable t) {
          alerter.error(t); // continue and perform full download
        }
      }

      // Perform full download if need
      if (downloadRequired) {
        alerter.l7info(
            "services.transporter.storage.download.start",
            targetFileName,
            existsResponse.getContentLength(),
            url);

        DateTime start = DatetimeUtils.getCurrentDatetime();

        try {
          // perform full download
          temporaryFile = new File(targetFile.getAbsolutePath() + ".tmp");
          // Removes a leftover .tmp from an earlier attempt; for target pkg.tar.gz the temporary
          // file is pkg.tar.gz.tmp.
          temporaryFile.delete(); // preliminary delete temporary file
          deleteTemporaryFile = true;
          HttpUtils.downloadToFile(url, temporaryFile, progressListener);
        } catch (SocketTimeoutException e) {
          // Only a timeout gets its own message key; other download errors reach the outer catch
          // with their original cause.
          alerter.error(e);
          throw new PackageStorageException(Lang.get(getDownloadTimedOutKey()));
        }

        // With no hash in the link info the checksum step is skipped; the SHA-256 comparison
        // ignores case.
        if (linkInfo.getHash() != null) {
          String localHash = HashUtils.calculate(temporaryFile, HashUtils.TYPE.SHA256);
          if (!linkInfo.getHash().equalsIgnoreCase(localHash)) {
            throw new PackageStorageException(Lang.get(getDownloadFailedOnWrongHashKey()));
          } else {
            alerter.l7info("services.transporter.storage.download.hash", targetFileName, localHash);
          }
        }

        // The new file is validated before it replaces the old package, so an invalid download
        // leaves the old package in place.
        validatePackage(temporaryFile);

        // If the old file can't be deleted, the new one is discarded and the method returns
        // normally, so the caller keeps using the old package.
        if (oldFileExists) {
          boolean deleted = false;
          try {
            deleted = targetFile.delete();
          } catch (Throwable e) {
            alerter.error(e);
          }
          if (!deleted) {
            alerter.l7warn("services.transporter.storage.download.skip.delete", targetFileName);
            FileUtils.deleteQuietly(temporaryFile);
            return; // just ignore
          }
        }

        // rename temp file in case of success
        if (!temporaryFile.renameTo(targetFile)) {
          // The outer catch removes the .tmp file before wrapping this error.
          throw new PackageStorageException(
              Lang.get("services.transporter.storage.rename.failed", temporaryFile, targetFile));
        } else {
          // build some statistics
          DateTime end = DatetimeUtils.getCurrentDatetime();
          // Counts whole seconds from before the fetch to after the rename. A download under one
          // second gives 0, and speed is then reported as 0 instead of dividing by zero. Example:
          // 60,000,000 bytes over 30 seconds reports 2,000,000 bytes per second.
          int seconds = Seconds.secondsBetween(start, end).getSeconds();
          long speed = seconds == 0 ? 0 : (targetFile.length() / seconds);
          alerter.l7info(
              "services.transporter.storage.download.finish",
              targetFileName,
              RenderingUtils.prettySeconds(seconds),
              RenderingUtils.prettyBiPS(speed));
        }
      } else { // skip downloading, local package is up to date
        alerter.l7info("services.transporter.storage.download.skip.version", targetFileName);
      }
    } catch (Throwable t) {
      // clean up temp files in case of error
      if (deleteTemporaryFile) {
        FileUtils.deleteQuietly(temporaryFile);
      }
      throw new PackageStorageException(t);
    }
  }

  /**
   * Default message keys; a subclass overrides these to give package-specific texts.
   */
  protected String getDownloadFailedOnWrongHashKey() {
    return "services.transporter.storage.download.generic.checksum.invalid";
  }

  protected String getDownloadTimedOutKey() {
    return "services.transporter.storage.download.generic.timed.out";
  }

  protected String getDownloadFailedOnUrlDetectionKey() {
    return "services.transporter.storage.download.generic.inaccessible";
  }

  /**
   * Returns the link, optional SHA-256 hash and other download data for the package; runDownload
   * uses the result without a null check.
   */
  protected abstract DownloadLinkInfo getDownloadInfo(
      PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException;

  /**
   * Default staleness check: a download is needed when no hash is known, or when the stored file's
   * SHA-256 differs from it, case ignored.
   */
  protected boolean isDownloadRequired(
      File targetFile, String downloadUrl, @N DownloadLinkInfo linkInfo) throws Exception {
    // by default use only hash comparison
    if (linkInfo != null && linkInfo.getHash() != null) {
      String localHash = HashUtils.calculate(targetFile, HashUtils.TYPE.SHA256);
      return (!linkInfo.getHash().equalsIgnoreCase(localHash));
    } else {
      return true;
    }
  }

  /**
   * No-op, so runDownload's validation steps pass unless a subclass overrides this.
   */
  @Override
  public void validatePackage(File packageFile) throws PackageStorageException {}

  @Override
  public boolean isDependencyDownloadSupported(String fileName) {
    return true;
  }

  // Operation logic

  public Operation getOperation() {
    // Looks up the operation by this integration's UUID as the master user; download treats a null
    // result as no download in progress.
    return new RunAsClosure() {
      @Override
      public <T> T execute() {
        return (T)
            AbstractDownloadTransporterPackageIntegration.this.operationService.get(
                getOperationUuid());
      }
    }.runAsMasterNoException();
  }

  /**
   * Removes the registration, so polling callers see null and stop waiting.
   */
  private void unregisterOperation() {
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        AbstractDownloadTransporterPackageIntegration.this.operationService.unregister(
            getOperationUuid());
        return null;
      }
    }.runAsMasterNoException();
  }

  /**
   * Registers a DownloadTransporterPackageOperation carrying the owner's progress listener, whose
   * progress waiting callers read.
   */
  private void registerOperation(final ProgressListener progressListener) {
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        AbstractDownloadTransporterPackageIntegration.this.operationService.register(
            new DownloadTransporterPackageOperation(
                getOperationUuid(),
                Lang.get("services.transporter.storage.operation.name"),
                progressListener));
        return null;
      }
    }.runAsMasterNoException();
  }

  private void waitForDownloadInOtherThread(final ProgressListener progressListener)
      throws InterruptedException, ExecutionStoppedException {
    while (true) {
      // Stop is checked before each sleep. Because the sleep comes before the lookup, a waiter
      // always waits at least one 15-second interval.
      progressListener.assertNotStopped();
      Thread.sleep(WAIT_CHECK_DOWNLOAD_PACKAGE);
      Operation operation = getOperation();
      if (operation == null) {
        break;
      } else {
        // Mirrors the owner's current progress onto this caller's listener.
        progressListener.report(operation.getProgressListener().getCurrentProgress());
      }
    }
  }
}
