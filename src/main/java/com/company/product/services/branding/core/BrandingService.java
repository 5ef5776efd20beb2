/*
 * Manages branding images and settings. A caller opens a short-lived image-processing session and
 * attaches uploaded images to numbered buckets in it, either inline or on a background task. The
 * caller then applies the session, which moves the processed files into userdata/branding and
 * points the path settings at them, or closes it, which deletes its temp files. Session state
 * lives in ephemeral storage under the "BRANDING" key and is guarded by its own lock, while an
 * atomic counter caps how many sessions are open at once. Text and colour settings are saved
 * separately and are reset to defaults when a master-tenant license event shows branding is not
 * allowed.
 */
package com.company.product.services.branding.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.call.AttachImageToSessionRequest;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.core.model.ImageAttribute;
import com.company.product.services.branding.core.model.ImageSessionState;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;
import com.company.product.utils.image.GifReader;
import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.experimental.ImprovedMultistepRescaleOp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Acts as a tenant lifecycle hook so that its license event listeners are registered with the
 * alerter.
 */
@Service
public class BrandingService implements TenantLifecycleAware {
	@Autowired
	private EphemeralDataService ephemeralDataService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private LicensingService licensingService;

	@Autowired
	private BrandingServiceDefaults brandingServiceDefaults;

	
	/**
	 * Selects the size limits used when attaching an image: TYPE_BG skips scaling, TYPE_TENANT,
	 * TYPE_LOGO and TYPE_FOOTER have their own limits, and every other type falls back to the
	 * bookmark limits.
	 */
	public enum RESIZE_TYPE {
		TYPE_BG, TYPE_LOGO, TYPE_FOOTER, TYPE_TENANT, TYPE_ICON
	}

	/**
	 * Counts open sessions. Creation increments it, and it is decremented by session cleanup
	 * (close or timeout), by getSessionImagesAndClose, and by a failed creation.
	 */
	private final AtomicInteger sessionCount = new AtomicInteger(0);

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Listeners are added only once, when the master tenant starts, so the license handlers
		// below are not registered again for other tenants.
		if (request.isMasterTenant() && request.isStartup()) {
			alerter.addListenersForInstance(this);
		}
	}

	public String createImageProcessingSession() throws BrandingServiceException {
		try {
			// check if there are no too many active sessions
			final int currentCount = this.sessionCount.incrementAndGet();
			if (currentCount > CommonConstants.MAX_IMAGE_SESSIONS) {
				throw new BrandingServiceException(Lang.get("services.branding.session.limit.reached"));
			}

			// create new session and store it on ephemeral space
			final String sessionUuid = UUID.randomUUID().toString();
			ImageSessionState sessionState = new ImageSessionState(sessionUuid);

			// save the state to ephemeral storage and clean it up if it is not
			// used within the timeout
			final int timeout = 1;
			alerter.l7info("services.branding.session.created", sessionUuid, timeout);
			// If the session is not used before the timeout, the expiry callback logs the event
			// and runs the same cleanup as an explicit close. getAndProlong calls push that expiry
			// back.
			this.ephemeralDataService.store("BRANDING", sessionUuid, sessionState, timeout, expiredData -> {
				alerter.l7info("services.branding.session.timeout", sessionUuid, timeout);
				doSessionCleanup(sessionState);
			});

			// return session uuid to caller
			return sessionUuid;

		} catch (Throwable t) {
			// Undoes the increment above for every failure, whether it is the limit rejection or a
			// storage error, so the count only tracks sessions that were actually stored.
			this.sessionCount.decrementAndGet();
			throw new BrandingServiceException(t);
		}
	}

	public void closeImageProcessingSession(final String sessionUuid) throws BrandingServiceException {
		try {
			// load the state
			ImageSessionState sessionState = (ImageSessionState) this.ephemeralDataService.reclaim("BRANDING", sessionUuid);
			// A null state means the session is already gone, so neither the cleanup nor the
			// counter decrement runs a second time.
			if (sessionState == null) {
				// previously closed via session timout or close request
				// no need for additional cleanup
				return;
			}

			alerter.l7info("services.branding.session.close", sessionUuid);
			doSessionCleanup(sessionState);

		} catch (Throwable t) {
			throw new BrandingServiceException(t);
		}
	}

	/**
	 * Hands the session's image files to the caller instead of deleting them, so the caller
	 * becomes responsible for them; applyBranding moves them into place. Returns null when the
	 * session is missing.
	 */
	public File[] getSessionImagesAndClose(final String sessionUuid) throws BrandingServiceException {
		try {
			// load the state
			ImageSessionState sessionState = (ImageSessionState) this.ephemeralDataService.reclaim("BRANDING", sessionUuid);
			if (sessionState == null) {
				// missing session
				return null;
			}

			// The lock keeps the snapshot of images and the reset from interleaving with an attach
			// task that is storing a result.
			synchronized (sessionState.getLOCK()) {
				this.sessionCount.decrementAndGet();

				// get saved images
				File[] images = sessionState.getAllImages();

				// release session and data
				sessionState.reset();

				return images;
			}
		} catch (Throwable t) {
			throw new BrandingServiceException(t);
		}
	}

	/**
	 * Extends the session's expiry and returns a new ImageSessionState built from the stored one
	 * while its lock is held, so the caller never gets the instance that attach tasks modify.
	 */
	public ImageSessionState getStateAndProlong(String sessionUuid) throws BrandingServiceException {
		try {
			// load the state
			ImageSessionState state = (ImageSessionState) this.ephemeralDataService.getAndProlong("BRANDING", sessionUuid);
			if (state == null) {
				return null;
			}

			synchronized (state.getLOCK()) {
				return new ImageSessionState(state);
			}
		} catch (Throwable t) {
			throw new BrandingServiceException(t);
		}
	}

	/**
	 * For each entry, reads the image at the given path and records its file size, height and
	 * width. The first failure is logged and ends the loop, so the returned map holds only the
	 * entries processed before it; an empty input gives an empty map.
	 */
	public Map<String, ImageAttribute> getImageProperties(final Map<String, String> paths) {
		Map<String, ImageAttribute> map = new HashMap<>();
		try {
			for (String type : paths.keySet()) {
				File temp = new File(paths.get(type));
				final BufferedImage sImage = readImageFromFile(temp);
				map.put(type, new ImageAttribute(Files.size(temp.toPath()), sImage.getHeight(), sImage.getWidth()));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
		return map;
	}

	public void attachImageToSession(final AttachImageToSessionRequest request) throws BrandingServiceException {
		try {
			// In async mode, the work is queued under the current account, and its outcome is
			// reported only through request.success or request.failure. Only a failure to queue
			// reaches this method's caller.
			if (request.isAsync()) {
				taskExecutorService.queue(Lang.get("services.branding.task.attach.image.name"), BasicAccountInfo.create(),
						executor -> {
							try {
								doAttachImageToSession(request);
								request.success();
							} catch (Throwable taskError) {
								request.failure(taskError);
							}
						});
			} else {
				doAttachImageToSession(request);
			}
		} catch (Throwable t) {
			throw new BrandingServiceException(t);
		}
	}

	public void saveBrandingConfiguration(final BrandingInfo brandingInfo) throws BrandingServiceException {
		try {
			// setValues takes alternating key and value arguments. The event fired afterwards
			// tells listeners that branding changed.
			this.settingsService.setValues("branding.product.title", brandingInfo.getProductTitle(), "branding.company.title",
					brandingInfo.getCompanyTitle(), "branding.website.url", brandingInfo.getWebsiteUrl(),
					"branding.contact.email", brandingInfo.getContactEmail(), "branding.support.email",
					brandingInfo.getSupportEmail(), "branding.contact.phone", brandingInfo.getContactPhone(),
					"branding.header.footer.color", brandingInfo.getHeaderFooterColor(), "branding.header.footer.opacity",
					brandingInfo.getHeaderFooterOpacity(), "branding.main.body.color", brandingInfo.getMainBodyColor(),
					"branding.main.body.opacity", brandingInfo.getMainBodyOpacity(), "branding.navigation.bg.color",
					brandingInfo.getNavBgColor(), "branding.navigation.active.item.bg.color",
					brandingInfo.getNavActiveItemBgColor(), "branding.navigation.active.item.color",
					brandingInfo.getNavActiveItemColor(), "branding.navigation.active.accent.bg.color",
					brandingInfo.getNavActiveAccentBgColor(), "branding.navigation.item.color",
					brandingInfo.getNavItemColor());
			alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());

		} catch (Throwable t) {
			throw new BrandingServiceException(t);
		}
	}

	public void applyBranding(final String sessionUuid) throws BrandingServiceException {
		try {
			File[] images = getSessionImagesAndClose(sessionUuid);
			// Fetching the images has already closed the session, so an unknown session or a set
			// that is not exactly five files ends here, and no settings change.
			if (images == null || images.length != 5) {
				return;
			}

			// Collects setting-name and new-path pairs. moveImageFile adds a pair only for a
			// readable image, so a bucket without an upload keeps its current setting.
			List<String> values = new ArrayList<>(8);
			// Old paths are read before the update so that the files they replace can be found
			// afterwards. This call and the one after the update use the same key order, which
			// lets the loop below compare them index by index.
			List<String> oldFilePaths = this.settingsService.getValues("branding.bg.path", "branding.logo.path",
					"branding.footer.logo.path", "branding.tenant.logo.path", "branding.bookmark.icon.path");

			moveImageFile(images[0], values, "branding.bg.path");
			moveImageFile(images[1], values, "branding.logo.path");
			moveImageFile(images[2], values, "branding.footer.logo.path");
			moveImageFile(images[3], values, "branding.tenant.logo.path");
			moveImageFile(images[4], values, "branding.bookmark.icon.path");

			this.settingsService.setValues(values.toArray(new String[0]));

			List<String> currentFilePaths = this.settingsService.getValues("branding.bg.path", "branding.logo.path",
					"branding.footer.logo.path", "branding.tenant.logo.path", "branding.bookmark.icon.path");

			// A path is deleted only if its setting changed. For example, if only the logo was
			// uploaded, only the old logo file is removed, and the other four paths still match
			// and are kept.
			for (int i = 0; i < oldFilePaths.size(); i++) {
				String oldPath = oldFilePaths.get(i);
				String currentPath = currentFilePaths.get(i);

				// Delete old file ONLY if path changed
				if (oldPath != null && !oldPath.equals(currentPath)) {
					FileUtils.deleteQuietly(new File(oldPath));
				}
			}
		} catch (Throwable t) {
			throw new BrandingServiceException(t);
		}
	}

	/**
	 * Only the file-name part of the path is used, resolved inside the relative userdata/branding
	 * folder. For example, "some/dir/logo.png" reads userdata/branding/logo.png. A missing,
	 * unreadable or directory target raises an IOException.
	 */
	public byte[] getImageByPath(final String path) throws IOException {
		final String fileName = FilenameUtils.getName(path);
		final File targetFile = FileUtils.getFile("userdata", "branding", fileName);
		if (targetFile.exists() && targetFile.canRead() && !targetFile.isDirectory()) {
			return FileUtils.readFileToByteArray(targetFile);
		}
		throw new IOException(Lang.get("services.branding.no.file"));
	}

	/**
	 * Keeps the temp file's generated name, so the target is a fresh UUID-named png in the
	 * branding folder. The setting is recorded only after the move succeeds.
	 */
	private void moveImageFile(final File image, final List<String> values, final String settingName) throws IOException {
		if (image != null && image.canRead()) {
			File targetFile = FileUtils.getFile("userdata", "branding", image.getName());
			FileUtils.moveFile(image, targetFile);

			values.add(settingName);
			values.add(targetFile.getPath());
		}
	}

	/**
	 * Shared by explicit close and timeout expiry. It releases the counter slot, deletes every
	 * temp image and resets the state, all under the session lock.
	 */
	private void doSessionCleanup(final ImageSessionState sessionState) {
		synchronized (sessionState.getLOCK()) {
			this.sessionCount.decrementAndGet();

			// remove all saved temp images
			for (File f : sessionState.getAllImages()) {
				FileUtils.deleteQuietly(f);
			}

			// release session and data
			sessionState.reset();
		}
	}

	private void doAttachImageToSession(final AttachImageToSessionRequest request) throws BrandingServiceException {
		ImageSessionState state = null;
		try {
			// read existing session state from ephemeral data storage
			state = (ImageSessionState) this.ephemeralDataService.getAndProlong("BRANDING", request.getSessionUuid());
			if (state == null) {
				throw new MultitenancyServiceException(Lang.get("services.branding.no.session", request.getSessionUuid()));
			}

			// The lock covers only the check and the switch to PROCESSING_IMAGE, so a second
			// attach on the same session fails as busy, while the slow decoding and scaling run
			// outside the lock.
			synchronized (state.getLOCK()) {
				// check if another image is in processing set
				if (ImageSessionState.SESSION_STATE.PROCESSING_IMAGE.equals(state.getState())) {
					throw new MultitenancyServiceException(Lang.get("services.branding.busy.processing"));
				}

				// mark the sate as processing image
				state.setState(ImageSessionState.SESSION_STATE.PROCESSING_IMAGE);
			}

			// record old image if present
			final File oldImage = state.getImage(request.getBucketIndex());

			// prepare resource for image processing
			final File tempFile = request.getFile();
			final BufferedImage sourceImage = readImageFromFile(tempFile);

			BufferedImage targetImage = null;
			int height = 0;
			int width = 0;
			// The recorded size is that of the uploaded file, not of the scaled png.
			long size = Files.size(tempFile.toPath());

			// Background images are written unscaled, and their recorded height and width stay 0.
			if (RESIZE_TYPE.TYPE_BG.equals(request.getResizeType())) {
				targetImage = sourceImage;

			} else {
				// check for image
				if (sourceImage == null) {
					throw new BrandingServiceException(Lang.get("services.branding.wrong.format"));
				}

				// get image original dimensions
				width = sourceImage.getWidth();
				height = sourceImage.getHeight();

				final int maxWidth = RESIZE_TYPE.TYPE_TENANT.equals(request.getResizeType()) ? CommonConstants.MAX_TENANT_IMAGE_WIDTH
						: RESIZE_TYPE.TYPE_LOGO.equals(request.getResizeType()) ? CommonConstants.MAX_LOGO_IMAGE_WIDTH
								: RESIZE_TYPE.TYPE_FOOTER.equals(request.getResizeType()) ? CommonConstants.MAX_FOOTER_LOGO_IMAGE_WIDTH : CommonConstants.MAX_BOOKMARK_IMAGE_WIDTH;
				final int maxHeight = RESIZE_TYPE.TYPE_TENANT.equals(request.getResizeType()) ? CommonConstants.MAX_TENANT_IMAGE_HEIGHT
						: RESIZE_TYPE.TYPE_LOGO.equals(request.getResizeType()) ? CommonConstants.MAX_LOGO_IMAGE_HEIGHT
								: RESIZE_TYPE.TYPE_FOOTER.equals(request.getResizeType()) ? CommonConstants.MAX_FOOTER_LOGO_IMAGE_HEIGHT : CommonConstants.MAX_BOOKMARK_IMAGE_HEIGHT;

				// An icon that already lies within the minimum and bookmark maximum dimensions is
				// kept at its original size.
				boolean keepOriginalImage = request.getResizeType().equals(RESIZE_TYPE.TYPE_ICON) && width >= CommonConstants.MIN_IMG_WIDTH
						&& width <= CommonConstants.MAX_BOOKMARK_IMAGE_WIDTH && height >= CommonConstants.MIN_IMG_HEIGHT && height <= CommonConstants.MAX_BOOKMARK_IMAGE_HEIGHT;
				if (keepOriginalImage) {
					targetImage = sourceImage;
				} else {
					int targetWidth;
					int targetHeight;

					// A landscape image is fitted to the maximum width first. For example, a
					// 1000x400 source with a 200x100 limit has a ratio of 2.5, which gives 200x80.
					// If the height still exceeds the limit, it is clamped and the width is
					// recomputed: a 1000x800 source gives 200x160, which becomes 125x100.
					if (width > height) {
						targetWidth = maxWidth;
						targetHeight = (int) (targetWidth / ((float) width / (float) height));
						if (targetHeight > maxHeight) {
							targetHeight = maxHeight;
							targetWidth = (int) (targetHeight * ((float) width / (float) height));
						}

					} else {
						// A portrait or square image is fitted by height alone. For example,
						// 400x800 with a 200x100 limit gives 50x100; here the width is derived
						// from the ratio and is not compared with maxWidth.
						targetHeight = maxHeight;
						targetWidth = (int) (targetHeight * ((float) width / (float) height));
					}

					// The integer casts truncate, and these floors can lift a very thin result up
					// to the minimum size, which changes the aspect ratio.
					targetWidth = Math.max(targetWidth, CommonConstants.MIN_IMG_WIDTH);
					targetHeight = Math.max(targetHeight, CommonConstants.MIN_IMG_HEIGHT);

					// resize image
					ImprovedMultistepRescaleOp resampleOp = new ImprovedMultistepRescaleOp(targetWidth, targetHeight);
					resampleOp.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.Normal);
					targetImage = resampleOp.filter(sourceImage, null);
				}
			}

			// Every output is written as png under a random name in the temp folder, so attaches
			// never overwrite each other's files.
			String targetFormat = "png";
			String targetFileName = UUID.randomUUID() + "." + targetFormat;

			// save scaled image to file
			File tempFolder = storageFolderService.getTempFolder();
			File imageFile = new File(tempFolder, targetFileName);
			ImageIO.write(targetImage, targetFormat, imageFile);

			// remove uploaded file
			FileUtils.deleteQuietly(tempFile);

			// attache the created image
			synchronized (state.getLOCK()) {
				// Storing the result and returning to INITIAL happen together under the lock,
				// which makes the new image visible and allows the next attach at the same moment.
				state.setImage(request.getBucketIndex(), imageFile)
						// save the path
						.setImagePath(request.getBucketIndex(), imageFile.getPath())
						// save the attribute
						.setImageAttribute(request.getBucketIndex(), size, height, width)
						// reset any last error if present
						.setLastError(null)
						// set state back to initial to allow another image processing request
						.setState(ImageSessionState.SESSION_STATE.INITIAL);
			}

			// remove old file if present
			FileUtils.deleteQuietly(oldImage);

		} catch (Throwable t) {
			// Whatever fails, the state goes back to INITIAL with a description of the error, so
			// the session is not left blocked in PROCESSING_IMAGE and readers of the state can see
			// what went wrong.
			if (state != null) {
				synchronized (state.getLOCK()) {
					state.setState(ImageSessionState.SESSION_STATE.INITIAL).setLastError(Utils.getDescription(t));
				}
			}
			throw new BrandingServiceException(t);
		}
	}

	@EventListener
	private void onNewLicenseInstalled(final NewLicenseInstalledEvent event) {
		// Only license events for the master tenant are acted on.
		if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
			return;
		}

		// check if branding capabilities are no more allowed
		if (!this.licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, false)) {
			resetBrandingSettings();
		}
	}

	@EventListener
	private void onLicenseLoaded(final LicenseLoadedEvent event) {
		// The same check as for a new license, run when a license is loaded.
		if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
			return;
		}

		// check if branding capabilities are not allowed
		if (!this.licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, false)) {
			resetBrandingSettings();
		}
	}

	/**
	 * Clears the text fields, points the image settings back at the default files, restores the
	 * default colours, recreates the default images and fires a change event. Any failure is
	 * logged rather than thrown.
	 */
	public void resetBrandingSettings() {
		try {
			this.settingsService.setValues(
					// clear text values
					"branding.product.title", null, "branding.company.title", null, "branding.website.url", null,
					"branding.contact.email", null, "branding.support.email", null, "branding.contact.phone", null,
					// set default images
					"branding.bg.path", "userdata/branding/background.jpg", "branding.logo.path",
					"userdata/branding/logo.png", "branding.footer.logo.path",
					"userdata/branding/footer-logo.png", "branding.tenant.logo.path",
					"userdata/branding/tenant-logo.png", "branding.bookmark.icon.path",
					"userdata/branding/favicon.png",
					// default values reset
					"branding.header.footer.color", "17,17,17", "branding.header.footer.opacity", "0.4",
					"branding.navigation.bg.color", "0,29,64", "branding.navigation.active.item.bg.color", "57,51,102",
					"branding.navigation.active.item.color", "255,255,255", "branding.navigation.active.accent.bg.color",
					"0,114,250", "branding.navigation.item.color", "99,132,169");

			// recreate default images
			brandingServiceDefaults.initializeDefaultFiles();

			alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());
		} catch (Throwable e) {
			alerter.error(e);
		}
	}

	/**
	 * Picks a reader from the file content rather than its extension. A gif goes through
	 * GifReader, and any other format through the first matching reader; in both cases only image
	 * 0 is returned. The try-with-resources closes both streams.
	 */
	private BufferedImage readImageFromFile(File sourceFile) throws IOException, BrandingServiceException {
		try (InputStream input = Files.newInputStream(sourceFile.toPath());
				ImageInputStream stream = ImageIO.createImageInputStream(input);) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			if (!readers.hasNext()) {
				throw new BrandingServiceException(Lang.get("services.branding.cannot.find.image"));
			}

			ImageReader mainReader = readers.next();
			if ("gif".equalsIgnoreCase(mainReader.getFormatName())) {
				// The probing reader is disposed before the gif-specific reader takes over the
				// same stream.
				mainReader.dispose();
				GifReader reader = new GifReader(null);
				reader.setInput(stream);
				// Passing true makes the reader scan the whole file to count frames, so a gif with
				// no frames is rejected before its first frame is read.
				int numImages = reader.getNumImages(true);
				if (numImages <= 0) {
					throw new BrandingServiceException(Lang.get("services.branding.cannot.find.gif.image"));
				}
				try {
					return reader.read(0);
				} finally {
					reader.dispose();
				}
			} else {
				mainReader.setInput(stream);
				return mainReader.read(0);
			}
		}
	}
}
