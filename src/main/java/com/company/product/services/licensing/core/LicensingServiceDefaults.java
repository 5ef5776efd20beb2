/*
 * Sets up default licensing once, when the master tenant starts. After a product update it adjusts
 * the try-all-features settings, and after a major update it may restore the license that was
 * active before the trial. It then scans the "userdata" directory, resolved against the working
 * directory, for ".license" files. If licenses already exist, only a trial file is kept, as a
 * Base64 copy in settings. Otherwise one file is validated, installed and deleted, and a
 * promo/free pair is split so the free license is installed and the promo one stored. Failures go
 * to the alerter and are not rethrown.
 */
package com.company.product.services.licensing.core;

import com.company.product.api.licensing.LicensingApiService;
import com.company.product.api.licensing.LicensingApiServiceImpl;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.FileUtils;
import com.company.product.utils.FileUtils.ResultingFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LicensingServiceDefaults implements TenantLifecycleAware {

	@Autowired
	@Qualifier("AlerterLicensing")
	private Alerter alerter;
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private LicensingService licensingService;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	public LicensingServiceDefaults(@Qualifier("AlerterLicensing") Alerter alerter, LicenseService licenseService,
			LicensingService licensingService, @Qualifier("SettingsService") SettingsService settingsService) {
		this.alerter = alerter;
		this.licenseService = licenseService;
		this.licensingService = licensingService;
		this.settingsService = settingsService;
	}

	@Override 
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isStartup() && request.isMasterTenant()) {
			checkDefaults();
		}
	}
	void checkDefaults() {	
		try { 
			if (VersionService.isProductUpdated()) {
				updateTryAllState();
			}
			if (isMajorUpdate()) {
				checkTrialPeriodForTrialFeature();
			}
			File searchPath = new File("userdata");		
			Integer existingLicenseCount = licenseService.getCount();	
			// When licenses already exist, no file is installed or deleted. Only a trial file, if
			// one is found, is copied into settings.
			if (existingLicenseCount > 0) {
				List<ResultingFile> candidates = getLicenseFiles(searchPath);	
				if (candidates.isEmpty()) {
					return;
				}
				
				Optional<ResultingFile> licenseFileOptional = findTrialProductLicense(candidates);
				licenseFileOptional.ifPresent(this::storeTrialProductLicenseToDatabase);

			} else {	
				alerter.l7info("services.licensing.defaults.searching", searchPath.getAbsolutePath());
				
				List<ResultingFile> candidates = getLicenseFiles(searchPath);			
				alerter.l7info("services.licensing.defaults.found", candidates.size());		

				if (candidates.isEmpty()) {
					return;
				}

				Optional<ResultingFile> licenseFileOptional = findTrialProductLicense(candidates);
				// The trial file is removed from the list only when other files remain. A lone
				// trial file is therefore both stored in settings and installed. For example,
				// three files of which one is trial leave two files, which go to the pair logic
				// below.
				if (licenseFileOptional.isPresent()) {
					storeTrialProductLicenseToDatabase(licenseFileOptional.get());
					if (candidates.size() > 1) {
						candidates.remove(licenseFileOptional.get());
					}
				}

				File candidate = new File(candidates.get(0).getAbsPath());			
				alerter.l7info("services.licensing.defaults.install");

				ProductLicense productLicense = licenseService.open(candidate);		
				
				// With exactly two files, one must be promo and the other free, in either order.
				// The free license is the one installed, and the promo one is serialized into
				// settings. Any other pairing throws FeatureNotSupportedException, which the outer
				// catch reports, so nothing is installed. With more than two files, only the first
				// is installed and the rest are left in place.
				if(candidates.size() == 2) {
					File candidate2 = new File(candidates.get(1).getAbsPath());			
					ProductLicense productLicense2 = licenseService.open(candidate2);
					
					byte[] encryptedBytes = new byte[0];
					if (productLicense.isPromo() && productLicense2.isFree()) {
						LicensingApiService licensingApiService = new LicensingApiServiceImpl();
						encryptedBytes = licensingApiService.serialize(productLicense, true);
						productLicense = productLicense2;
					} else if (productLicense.isFree() && productLicense2.isPromo()) {
						LicensingApiService licensingApiService = new LicensingApiServiceImpl();
						encryptedBytes = licensingApiService.serialize(productLicense2, true);
					} else {
						throw new FeatureNotSupportedException(); 
					}
					byte[] bytesEncoded = Base64.encodeBase64(encryptedBytes);

					settingsService.setValueSilent("system.licensing.try.full.license.content", new String(bytesEncoded, StandardCharsets.UTF_8));		
					
					// Only the second file is deleted here; the first is deleted after its license
					// is installed. In the promo-then-free case, the first file holds the promo
					// license, and both files end up deleted.
					org.apache.commons.io.FileUtils.deleteQuietly(candidate2);
				}

				licenseService.validate(productLicense);
				License license = licenseService.install(productLicense, false);

				alerter.l7info("services.licensing.defaults.installed", license.getType(), productLicense.toString());	

				org.apache.commons.io.FileUtils.deleteQuietly(candidate);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	private void updateTryAllState() throws SettingServiceException {
		boolean seenTryAllFeatureDialog = settingsService.getBooleanValue("system.licensing.try.all.features.message.seen", true);
		// The display flag is set to the inverse of the seen flag. The seen flag defaults to true,
		// so when that setting is absent the dialog is not displayed.
		if (seenTryAllFeatureDialog) { //Set to false to never show again
			settingsService.setValueSilent("system.licensing.try.all.features.message.dialog.display", Boolean.FALSE.toString());
		} else {
			settingsService.setValueSilent("system.licensing.try.all.features.message.dialog.display", Boolean.TRUE.toString());
		}
	}

	boolean isMajorUpdate() {
		String productVersion = VersionService.getProductVersion().getShortVersion();
		String previousVersion = VersionService.getPreviousProductVersion();	
		// True only when VersionService reports an update and VersionComparator.compare, called
		// with 2 as its third argument, finds the current short version and the previous version
		// different.
		return VersionService.isProductUpdated() && VersionComparator.compare(productVersion, previousVersion, 2) != 0;
	}
	
	List<ResultingFile> getLicenseFiles(File searchPath) throws IOException {
		// The name test uses String.endsWith, so it is case-sensitive and matches "a.license" but
		// not "a.LICENSE".
		return FileUtils.listFiles(searchPath.toURI().toURL(), (dir, name) -> {
			return name.endsWith(".license");
		}, false);
	}
	
	void storeTrialProductLicenseToDatabase(ResultingFile licenseCandidate) {
		File file = new File(licenseCandidate.getAbsPath());
		// Failures are reported and swallowed, so checkDefaults goes on to install the remaining
		// files even if storing the trial copy fails.
		try {
			ProductLicense productLicense = licenseService.open(file);
			
			LicensingApiService licensingApiService = new LicensingApiServiceImpl();
			
			byte[] encryptedBytes =	licensingApiService.serialize(productLicense, true);
			byte[] bytesEncoded = Base64.encodeBase64(encryptedBytes);

			settingsService.setValueSilent("system.licensing.try.all.features.content", new String(bytesEncoded, StandardCharsets.UTF_8));		
			
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
	
	Optional<ResultingFile> findTrialProductLicense(List<ResultingFile> candidates) {
		// Returns the first trial license in list order. The try block wraps the whole loop, so if
		// any file before it fails to open, the scan stops and the result is empty.
		try {
			for (ResultingFile candidate : candidates) {	
				File file = new File(candidate.getAbsPath());		
				ProductLicense productLicense = licenseService.open(file);

				if (productLicense.isTrial()) {
					return Optional.of(candidate);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
		
		return Optional.empty(); 
	}
	
	void checkTrialPeriodForTrialFeature(){
		//If the try-all-features trial is no longer active, reinstall the previous product license
		try {
			String tryAllFeatureVersionUsed = settingsService.getValue("system.licensing.try.all.features.version");
			ProductLicense productLicense = licenseService.getActiveProductLicense();		
			// All three conditions are required: the active license is a trial, a try-all version
			// was recorded, and try-all features are no longer activated. The version setting is
			// cleared even when no previous license exists, so on later startups the condition is
			// false until that setting is written again.
			if (productLicense.isTrial() && tryAllFeatureVersionUsed != null && !licensingService.isTryAllFeaturesActivated()) {
				
				ProductLicense previousProductLicense = licenseService.findPreviousLicense();	
				if (previousProductLicense != null) {
					licensingService.installProductLicense(previousProductLicense);
				}
				
				settingsService.setValueSilent("system.licensing.try.all.features.version", null);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}	
	}

}
