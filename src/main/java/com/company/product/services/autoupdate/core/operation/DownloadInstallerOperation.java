/*
 * Downloads the installer for the current host into the relative "updates" folder and records the
 * outcome in the auto-update state. run first claims the service by switching to DOWNLOADING under
 * the shared lock and registers a stoppable operation. It then clears the folder, checks free
 * space and the major-version gap, picks the host's link from the update-check response, streams
 * the file while feeding the progress listener, and checks an optional SHA-256. Every failure is
 * wrapped into AutoUpdateServiceException; the finally block maps the result to a state and
 * releases the HTTP resources one by one.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.DownloadInstallerFinishedEvent;
import com.company.product.services.autoupdate.core.event.DownloadInstallerStoppedEvent;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.HashUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownloadInstallerOperation extends AbstractOperation {

	@Autowired
	private UpdateCheckService updateCheckService;
	
	private static final String 	PRODUCT_TYPE_WINDOWS_TOKEN 	= "windows";
	private static final String 	PRODUCT_TYPE_LINUX_TOKEN 		= "linux";
	/**
	 * Appended to the product type to find the hash entry in the same link map, so "windows" looks
	 * up "windowsHash".
	 */
	private static final String 	DOWNLOAD_HASH_SUFFIX 			= "Hash";
	
	public void run() throws AutoUpdateServiceException {

		String failureReason = null;
		Operation operation	 = null;
		ProgressListener pl	 = null;
		// Set only after this call has moved the state to DOWNLOADING. The finally block relies on
		// it, so a call rejected because another run is active neither unregisters anything nor
		// overwrites that run's state.
		boolean stateChanged = false;
		
		CloseableHttpClient httpClient 	= null;
		HttpGet httpGet 				= null;
		CloseableHttpResponse response 	= null;
		HttpEntity responseEntity 		= null;
 
		try {

			pl 			= getProgressListener();
			operation 	= new AutoUpdateOperation(Lang.get("autoupdate.operation.download.installer.name"), pl);

			synchronized (LOCK) {

				// The check and the state change share LOCK, so two concurrent calls cannot both
				// start a download.
				ensureValidStateForCreate();
				autoUpdateService.updateState(AutoUpdateState.STATE.DOWNLOADING, null, pl);
				stateChanged = true;
			}

			operationService.registerUnique(AUTO_UPDATE_VID, operation);

			//Clean up existing erroneously downloads
			cleanUp();
			
			//Create download folder, if not exists
			File folder = new File("updates");
			// The folder is relative to the process working directory, and the free-space check
			// below measures the volume that holds it.
			if(!folder.exists())
				folder.mkdir();		
			
			// Check free space
			checkFreeSpace(folder);					
			
			ProductVersion productVersion = VersionService.getProductVersion();
			ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);	
			
			String version = productVersion.getShortVersion();
			String newVersion = updateCheckResponse.getProductVersionShort();
			
			// The major version is the text before the first dot. A current "5.2" and a new "7.0"
			// give 5 and 7, a gap of 2, which is rejected; a gap of 1 or a lower new version
			// passes. A version without a dot makes substring throw, which ends the run as
			// DOWNLOAD_FAILED through the catch block.
			int major = Integer.parseInt(version.substring(0, version.indexOf(".")));
			int newMajor = Integer.parseInt(newVersion.substring(0, newVersion.indexOf(".")));
				
			int olderThan = newMajor - major;
				
			if(olderThan >= 2){
				throw new AutoUpdateServiceException(Lang.get("autoupdate.upgrade.major.version.invalid"));  
			}				
			
			String downloadProductType = detectDownloadProductType();
			
			//fetch download link:
			final Map<String, String> productTypeDownloadLinkMap = updateCheckResponse.getProductTypeDownloadLinkMap();
			// The type from detectDownloadProductType must be a key of the map; otherwise the run
			// fails with that type named in the message.
			if(productTypeDownloadLinkMap == null || !productTypeDownloadLinkMap.containsKey(downloadProductType)){
				throw new AutoUpdateServiceException(Lang.get("autoupdate.product.type.no.download.link", downloadProductType));
			}
			
			// A missing hash entry yields null, which skips the verification below.
			String downloadHash = productTypeDownloadLinkMap.get(downloadProductType + DOWNLOAD_HASH_SUFFIX);
			String downloadLink = productTypeDownloadLinkMap.get(downloadProductType);
			
			// The substring keeps the last slash, so a link ending in "/setup.exe" gives the path
			// "updates/setup.exe".
			String downloadFileName = downloadLink.substring(downloadLink.lastIndexOf("/"));
			
			File installerFile = new File("updates" + downloadFileName);
			if(!installerFile.exists()){
				installerFile.createNewFile();
			}
			
			//download installer:
			httpClient = HttpClients.createDefault();
			httpGet 	= new HttpGet(downloadLink);		

			response = httpClient.execute(httpGet);
			responseEntity = response.getEntity();

			// Only status 200 is accepted; the status code and reason phrase go into the error
			// message.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new AutoUpdateServiceException(Lang.get("autoupdate.cannot.download.installer", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
			}
			
			// Opening the stream with default options truncates an existing file, so its earlier
			// contents are replaced.
			try ( OutputStream outputStream = Files.newOutputStream(installerFile.toPath()) ) {
				
				InputStream inputStream = responseEntity.getContent();
				// The content length reported by the response drives both the size limit and the
				// progress scale given to copyStream.
				int fileSize = (int)responseEntity.getContentLength();
				
				// installer size is limited to 1 GB
				if (fileSize > 1073741824L) {
					throw new AutoUpdateServiceException(Lang.get("autoupdate.max.download.size.limit", CommonConstants.MAX_AUTO_UPDATE_DOWNLOAD_SIZE_LIMIT));
				}
								
				StreamUtils.copyStream(inputStream, outputStream, fileSize, pl);
			}
			
			//verify hash
			if(downloadHash != null){
				
				// The comparison ignores case, so upper- or lower-case hex in the response both
				// match.
				String localHash = HashUtils.calculate(installerFile, HashUtils.TYPE.SHA256);

				if (!downloadHash.equalsIgnoreCase(localHash)) {
					throw new AutoUpdateServiceException(Lang.get("autoupdate.check.installer.checksum.invalid"));
				}
			}
			
			Thread.sleep(1000);

			// A stop request does not count as a failure: the stopped event is logged here, and
			// the finally block sets ABSENT instead of DOWNLOAD_SUCCEEDED.
			if (operation.isStopped()) {
				alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerStoppedEvent(operation.getDurationSeconds()));
			} else {
				alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerFinishedEvent(updateCheckResponse.getProductVersion(), operation.getDurationSeconds()));
			}
		} catch (Throwable t) {

			// Every throwable is rewrapped, including the service's own exceptions; failureReason
			// keeps the readable reason for the state update.
			failureReason = getDescription(t);
			throw new AutoUpdateServiceException(t);
		} finally {

			if (stateChanged) {
				operationService.unregister(operation);
			}

			AutoUpdateState.STATE state = null;
			// No failure and not stopped gives DOWNLOAD_SUCCEEDED; stopped gives ABSENT; any
			// failure gives DOWNLOAD_FAILED.
			if (failureReason == null && operation != null) {

				if (operation.isStopped()) {
					state = AutoUpdateState.STATE.ABSENT;
				} else {
					state = AutoUpdateState.STATE.DOWNLOAD_SUCCEEDED;
				}
			} else {
				state = AutoUpdateState.STATE.DOWNLOAD_FAILED;
			}

			if (stateChanged && state != null) {
				autoUpdateService.updateState(state, failureReason, pl);
			}
			
			//Cleanup resources:
			if (responseEntity != null) {
				// Each release step has its own try, so one failing close does not skip the steps
				// after it. The entity is drained before the response and the client are closed.
				try {
					EntityUtils.consume(responseEntity);
				} catch (Exception e) {
					alerter.error(e);
				}
			}		

			if (response != null) {
				try {
					response.close();
				} catch (Exception e) {
					alerter.error(e);
				}
			}

			if (httpGet != null) {
				try {
					httpGet.abort();
				} catch (Exception e) {
					alerter.error(e);
				}
			}

			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					alerter.error(e);
				}
			}
		}
	}

	/**
	 * Deletes every entry directly inside "updates", including a previously downloaded installer.
	 * Errors are only logged, so callers never see an exception from it.
	 */
	public void cleanUp() {
		
		try {			
			File folder = new File("updates");
			File[] fList = folder.listFiles();			
			if(fList != null){
				for(File f : fList){
					f.delete();
				}				
			}			
		} catch(Throwable t){
			alerter.error(t);
		}		
	}

	/**
	 * Windows maps to "windows", and Linux maps to "linux" only for generic Linux and Ubuntu
	 * hosts; any other host keeps the empty default.
	 */
	private String detectDownloadProductType(){
		String downloadProductType = "";
		
		if(OsUtils.isWindows()){
			downloadProductType = PRODUCT_TYPE_WINDOWS_TOKEN;
		} else if(OsUtils.isLinux()){
			
			OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
			
			switch(localHostType){
				case GENERIC_LINUX:
				case UBUNTU:
					downloadProductType = PRODUCT_TYPE_LINUX_TOKEN;
					break;
				default:
					break;		
				
			}
		}
		
		return downloadProductType;
	}		

	/**
	 * When the root cause is AutoUpdateServiceException, its localized message is used as is, or
	 * "N/A" if it has none. Any other cause is described from the outer throwable through
	 * Utils.getDescription.
	 */
	private String getDescription(final Throwable throwable) {

		final Throwable rc = Utils.getRootCause(throwable);
		final String failureReason;

		if (rc instanceof AutoUpdateServiceException) {
			failureReason = rc.getMessage() != null ? rc.getMessage() : "N/A";
		} else {
			failureReason = Utils.getDescription(throwable);
		}
		return failureReason;
	}
}
