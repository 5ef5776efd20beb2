/*
 * Manages localization modules: listing, creating, editing, deleting, importing, exporting,
 * upgrading, and choosing which module is active. Module metadata goes through the metadata
 * service, module files through the file service, and backup file locations come from the hive
 * service. The active module's identifier is a single setting that is read as master and that
 * several methods compare case-insensitively. Creating, updating, importing, upgrading and editing
 * content each end by rewriting the module's backup through the export operation. Most public
 * methods wrap any Throwable in an ExpertLocalizationServiceException, so callers see one checked
 * exception type.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.expert.localization.core.operation.ExportLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.GetLocalizationFileContentOperation;
import com.company.product.services.util.expert.localization.core.operation.GetLocalizationFileOperation;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationBundlesFromUserdata;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationFileOperation;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.RestoreLocalizationFilesFromBackupOperation;
import com.company.product.services.util.expert.localization.core.operation.SetLocalizationFileContentOperation;
import com.company.product.services.util.expert.localization.core.operation.UpgradeLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that implements the multitenancy-aware localization interface, whose override
 * is getCurrentLocalizationInfo; it holds no mutable state of its own, since the active module
 * lives in settings.
 */
@Service
public class ExpertLocalizationService implements ExpertLocalizationMultitenancyServiceAware {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Holds the active module identifier under the key
	 * "system.localization.default.localization.module.identifier"; it is read and written only
	 * through the two private accessors near the end.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private ExpertLocalizationMetadataService expertLocalizationMetadataService;

	/**
	 * Supplies the backup file location for a module identifier; used both when writing and when
	 * deleting backups.
	 */
	@Autowired
	private ExpertLocalizationHiveService expertLocalizationHiveService;

	@Autowired
	private ExpertLocalizationFileService expertLocalizationFileService;

	@Autowired
	private GetLocalizationFileContentOperation getLocalizationFileContentOperation;

	@Autowired
	private SetLocalizationFileContentOperation setLocalizationFileContentOperation;

	/**
	 * Serves both user exports (null target) and backups (an explicit backup file target).
	 */
	@Autowired
	private ExportLocalizationModuleOperation exportLocalizationModuleOperation;

	@Autowired
	private GetLocalizationFileOperation getLocalizationFileOperation;

	@Autowired
	private ImportLocalizationFileOperation importLocalizationFileOperation;

	@Autowired
	private ImportLocalizationModuleOperation importLocalizationModuleOperation;

	@Autowired
	private UpgradeLocalizationModuleOperation upgradeLocalizationModuleOperation;

	@Autowired
	private RestoreLocalizationFilesFromBackupOperation restoreLocalizationFilesFromBackupOperation;

	@Autowired
	private ImportLocalizationBundlesFromUserdata importLocalizationBundlesFromUserdata;

	@Autowired
	private UserdataSettingsService userdataSettingsService;

	/**
	 * The built-in default module is always the first element added, and the stored modules
	 * follow. Because List.sort is stable, modules with equal order values keep that insertion
	 * order. For example, the default module and a stored module that both have order 0 stay in
	 * that sequence.
	 */
	public List<LocalizationModule> listLocalizationModules() throws ExpertLocalizationServiceException {

		try {

			List<LocalizationModule> result = new ArrayList<>();
			String defaultLocalizationModuleIdentifier = getCurrentLocalizationModuleIdentifier();

			// The default localization module is not part of the stored modules, so it is added explicitly
			result.add(ExpertLocalizationMetadataService.createDefaultLocalizationModule(defaultLocalizationModuleIdentifier));

			// Marks the stored module whose identifier matches the active identifier, ignoring
			// case, as the default module.
			readLocalizationModules(result, defaultLocalizationModuleIdentifier);

			// Order localization modules by order
			result.sort(Comparator.comparingInt(LocalizationModule::getOrder));

			return result;

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * The locale is normalized inside the builder chain before anything is saved, so an invalid
	 * locale fails with nothing persisted. Stamping the current product version means
	 * upgradeAllLocalizationModules will not pick up the new module until the product version
	 * changes.
	 */
	public String createLocalizationModule(CreateLocalizationModuleRequest request) throws ExpertLocalizationServiceException {

		try {

			DateTime now = DateTime.now();
			LocalizationModuleMetadata metadata = new LocalizationModuleMetadata().setIdentifier(UUID.randomUUID().toString()).setDisplayName(request.getDisplayName())
					.setName(request.getName()).setDescription(request.getDescription()).setLocale(toExistingLocale(request.getLocale()))
					.setCopyright(request.getCopyright()).setProductVersion(VersionService.getProductVersion().getVersion()).setAdded(now).setUpdated(now);
			expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
			// Files must exist before the backup step, because the backup is an export of those
			// files.
			expertLocalizationFileService.createLocalizationModuleFiles(metadata.getIdentifier(), metadata.getLocale());
			backupLocalizationModule(metadata.getIdentifier());
			alerter.l7info("services.expert.localization.module.created", new Object[] { metadata.getIdentifier(), request.toString() });
			return metadata.getIdentifier();

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * The built-in default module cannot be edited; assertNonDefaultModule rejects it before any
	 * load.
	 */
	public void updateLocalizationModule(UpdateLocalizationLocalizationModuleRequest request) throws ExpertLocalizationServiceException {

		try {

			assertNonDefaultModule(request.getIdentifier());
			LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(request.getIdentifier());
			// Captured before the builder chain runs, because setLocale overwrites the stored
			// value and the rename needs both the old and the new locale.
			String oldLocale = metadata.getLocale();
			// Compares the raw request value with the stored, normalized locale.
			boolean localeHasChanged = !request.getLocale().equals(metadata.getLocale());
			metadata.setName(request.getName()).setDisplayName(request.getDisplayName()).setDescription(request.getDescription())
					.setLocale(toExistingLocale(request.getLocale())).setCopyright(request.getCopyright()).setUpdated(DateTime.now());
			expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);

			if (localeHasChanged) {

				// Only runs when the locale changed, moving the module's files from the old locale
				// name to the new one.
				expertLocalizationFileService.renameLocalizationFiles(metadata.getIdentifier(), oldLocale, metadata.getLocale());
			}

			backupLocalizationModule(metadata.getIdentifier());
			alerter.l7info("services.expert.localization.module.updated", new Object[] { request.getIdentifier(), request.toString() });

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * Accepts only codes in the form language_country that match a JVM-available locale, ignoring
	 * case, and returns the JVM's casing. For example, "fr_fr" returns "fr_FR". A locale without a
	 * country yields "fr_", so the input "fr" does not match that entry. Null or empty input fails
	 * immediately with a localized message.
	 */
	private String toExistingLocale(String initialLocale) throws ExpertLocalizationServiceException {

		if (initialLocale == null || initialLocale.isEmpty()) {

			throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.empty.locale", new Object[0]));
		}

		// Get all available locales, and return the one that matches the given initial value

		Locale[] existingLocales = Locale.getAvailableLocales();

		for (Locale locale : existingLocales) {

			String code = toLocaleCode(locale);

			if (code.equalsIgnoreCase(initialLocale)) {

				return code;
			}
		}

		throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.locale", new Object[] { initialLocale }));
	}

	/**
	 * Clears the active selection first if this module is the active one, then loads its locale,
	 * because the file service needs the locale to find the files to delete.
	 */
	@SuppressWarnings("Duplicates")
	public void deleteLocalizationModule(String identifier) throws ExpertLocalizationServiceException {

		try {

			assertNonDefaultModule(identifier);
			resetToDefaultIfRemovingCurrent(identifier);
			String locale = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
			expertLocalizationFileService.deleteLocalizationFiles(identifier, locale);
			deleteLocalizationModuleBackup(identifier);
			alerter.l7info("services.expert.localization.module.deleted", new Object[] { identifier });

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * A null active identifier makes equalsIgnoreCase return false, so nothing is reset in that
	 * case. Setting the value to null leaves no module explicitly selected.
	 */
	private void resetToDefaultIfRemovingCurrent(String identifier) throws SettingServiceException {

		String currentIdentifier = getCurrentLocalizationModuleIdentifier();

		if (identifier.equalsIgnoreCase(currentIdentifier)) {

			setCurrentLocalizationModuleIdentifier(null);
		}
	}

	/**
	 * Passing null as the target tells the operation to choose the output file itself; exceptions
	 * are passed on as declared and not wrapped here.
	 */
	public File exportLocalizationModule(String identifier) throws ExpertLocalizationServiceException {

		return exportLocalizationModuleOperation.run(identifier, null);
	}

	public void importLocalizationModule(ImportLocalizationModuleRequest request) throws ExpertLocalizationServiceException {

		try {

			// The operation returns the identifier of the imported module, which is then backed
			// up.
			String identifier = importLocalizationModuleOperation.run(request);
			backupLocalizationModule(identifier);

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	public void importLocalizationBundlesFromUserdata() throws ExpertLocalizationServiceException {

		try {

			importLocalizationBundlesFromUserdata.run();

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * Not wrapped, so whatever the operation throws reaches the caller unchanged.
	 */
	public void restoreCorruptedLocalizationModulesFromBackup() throws ExpertLocalizationServiceException {

		restoreLocalizationFilesFromBackupOperation.run();
	}

	/**
	 * Identifiers are collected during iteration, and upgrades run only after the iteration
	 * finishes, so the callback never upgrades modules itself.
	 */
	public void upgradeAllLocalizationModules() throws ExpertLocalizationServiceException {

		try {

			List<String> candidates = new ArrayList<>();
			String productVersion = VersionService.getProductVersion().getVersion();
			expertLocalizationMetadataService.iterateLocalizationModuleMetadata(null, (localizationModuleMetadata) -> {

				// The match ignores case. A module with a null stored version never matches, so it
				// is always upgraded.
				if (!productVersion.equalsIgnoreCase(localizationModuleMetadata.getProductVersion())) {

					candidates.add(localizationModuleMetadata.getIdentifier());
				}
			});

			for (String identifier : candidates) {

				upgradeLocalizationModuleOperation.run(identifier);
				backupLocalizationModule(identifier);
			}

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	@SuppressWarnings("Duplicates")
	public void makeLocalizationModuleDefault(String identifier) throws ExpertLocalizationServiceException {

		try {

			// A match, ignoring case, returns early, so choosing the active module again does not
			// rewrite settings or reload translations.
			String currentDefaultModuleIdentifier = getCurrentLocalizationModuleIdentifier();

			if (currentDefaultModuleIdentifier != null && currentDefaultModuleIdentifier.equalsIgnoreCase(identifier)) {

				return; // The specified module is already the current default module
			}

			// The built-in module stores the constant default identifier and the default locale,
			// because it has no stored metadata to read a locale from.
			if (ExpertLocalizationUtils.isDefaultModule(identifier)) {

				setCurrentLocalizationModuleIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER);
				alerter.l7info("services.expert.localization.setting.default.module2", new Object[0]);
				userdataSettingsService.addSetting("system.lang", ExpertLocalizationConstants.DEFAULT_LOCALE);

			} else {

				// Loading the metadata first means an unknown identifier fails before the setting
				// is changed.
				LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
				setCurrentLocalizationModuleIdentifier(metadata.getIdentifier());
				alerter.l7info("services.expert.localization.setting.default.module", new Object[] { metadata });
				// Keeps "system.lang" in step with the chosen module's locale so the reload below
				// picks it up.
				userdataSettingsService.addSetting("system.lang", metadata.getLocale());
			}

			// Reloads translations after both settings have been written, so the new language
			// takes effect without a restart.
			UserdataSettingsServiceImpl.initI18n(LogManager.getLogger("Main"));

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	public GetLocalizationFilesResponse getLocalizationFiles(String identifier) throws ExpertLocalizationServiceException {

		try {

			// Each existing file is reported with its path and size in bytes, and always typed as
			// JAVASCRIPT.
			List<GetLocalizationFilesResponse.FileInfo> files = new ArrayList<>();

			expertLocalizationFileService.iterateExistingLocalizationFiles(identifier, (file) -> {

				files.add(new GetLocalizationFilesResponse.FileInfo(file.getPath(), ExpertLocalizationConstants.FILE_TYPE.JAVASCRIPT, file.length()));
			});

			return new GetLocalizationFilesResponse().setFiles(files);

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	public void importLocalizationFile(ImportLocalizationFileRequest request) throws ExpertLocalizationServiceException {

		try {

			importLocalizationFileOperation.run(request);
			backupLocalizationModule(request.getIdentifier());

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * Exceptions from the operation are passed on as declared and not wrapped here.
	 */
	public GetLocalizationFilesContentResponse getLocalizationFileContent(String identifier, String path) throws ExpertLocalizationServiceException {

		return getLocalizationFileContentOperation.run(identifier, path);
	}

	public File getLocalizationFile(String identifier, String path) throws ExpertLocalizationServiceException {

		return getLocalizationFileOperation.run(identifier, path);
	}

	/**
	 * Never throws. If the setting is unset or empty, the metadata cannot be loaded, or the stored
	 * locale is empty, it returns an empty identifier with the language_country code of
	 * Lang.US_LOCALE.
	 */
	@Override
	public LocalizationModule getCurrentLocalizationInfo() {

		String identifier = getCurrentLocalizationModuleIdentifier();
		String locale = null;

		if (identifier != null && !identifier.isEmpty()) {

			try {

				// Any exception here is swallowed; it leaves locale null, which triggers the
				// fallback below.
				LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
				locale = metadata.getLocale();

			} catch (Exception e) {

				// Fall back to the US locale below
			}
		}

		if (locale == null || locale.isEmpty()) {

			identifier = "";
			locale = toLocaleCode(Lang.US_LOCALE);
		}

		return new LocalizationModule().setLocale(locale).setIdentifier(identifier);
	}

	public void setLocalizationFileContent(String identifier, String path, List<String> keys, List<String> values) throws ExpertLocalizationServiceException {

		try {

			setLocalizationFileContentOperation.run(identifier, path, keys, values);
			backupLocalizationModule(identifier);

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * The built-in default module is rejected, so it never gets a backup. An existing backup is
	 * deleted before the export, so a failed export leaves no stale copy in its place. Failures
	 * are wrapped again, so callers' own catch blocks wrap them once more.
	 */
	private void backupLocalizationModule(String identifier) throws ExpertLocalizationServiceException {

		try {

			assertNonDefaultModule(identifier);
			File backup = expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier);
			FileUtils.deleteQuietly(backup);
			exportLocalizationModuleOperation.run(identifier, backup);
			alerter.l7info("services.expert.localization.module.backed.up", new Object[] { identifier, backup.getAbsolutePath() });

		} catch (Throwable t) {

			throw new ExpertLocalizationServiceException(t);
		}
	}

	/**
	 * Quiet delete: a missing backup file is not an error, so deleting a module that never had a
	 * backup still succeeds.
	 */
	private void deleteLocalizationModuleBackup(String identifier) throws StorageFolderServiceException {

		FileUtils.deleteQuietly(expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier));
	}

	/**
	 * Adds to the caller's list from inside the callback; the identifier comparison ignores case
	 * and matches the one used elsewhere.
	 */
	private void readLocalizationModules(List<LocalizationModule> list, final String defaultLocalizationModuleIdentifier) throws StorageFolderServiceException, IOException {

		expertLocalizationMetadataService.iterateLocalizationModuleMetadata(null, (metadata) -> {

			list.add(toLocalizationModule(metadata, metadata.getIdentifier().equalsIgnoreCase(defaultLocalizationModuleIdentifier)));
		});
	}

	/**
	 * The read runs as master, presumably so the same stored value is seen whatever the caller's
	 * identity. It returns null when the setting is absent, because null is passed as the fallback
	 * value.
	 */
	private String getCurrentLocalizationModuleIdentifier() {

		return new RunAsClosure() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {

				return (T) settingsService.getStringValue("system.localization.default.localization.module.identifier", null);
			}
		}.runAsMasterNoException();
	}

	/**
	 * Unlike the read, this write is not wrapped in a master closure and runs as the current
	 * caller.
	 */
	private void setCurrentLocalizationModuleIdentifier(String identifier) throws SettingServiceException {

		settingsService.setValue("system.localization.default.localization.module.identifier", identifier);
	}

	private void assertNonDefaultModule(String identifier) throws ExpertLocalizationServiceException {

		if (ExpertLocalizationUtils.isDefaultModule(identifier)) {

			throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.operation", new Object[0]));
		}
	}

	/**
	 * canDelete is always true for stored modules; edit and builtin flags come from the metadata,
	 * and defaultModule comes from the caller's comparison.
	 */
	private LocalizationModule toLocalizationModule(LocalizationModuleMetadata metadata, boolean defaultModule) {

		return new LocalizationModule().setIdentifier(metadata.getIdentifier()).setLocale(metadata.getLocale()).setDisplayName(metadata.getDisplayName())
				.setName(metadata.getName()).setDescription(metadata.getDescription()).setCopyright(metadata.getCopyright()).setVersion(metadata.getProductVersion())
				.setCanDelete(true).setCanEdit(metadata.isCanEdit()).setBuiltin(metadata.isBuiltin()).setDefaultModule(defaultModule).setOrder(metadata.getOrder())
				.setAdded(metadata.getAdded()).setUpdated(metadata.getUpdated());
	}

	/**
	 * Always joins language and country with an underscore, even when the country is empty; for
	 * example, a French locale without a country yields "fr_".
	 */
	private String toLocaleCode(Locale locale) {

		return locale.getLanguage() + "_" + locale.getCountry();
	}
}
