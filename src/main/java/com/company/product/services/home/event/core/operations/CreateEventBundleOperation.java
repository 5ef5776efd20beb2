/*
 * run takes the given events, adds the current product identity, writes them as a bundle file and
 * then trims the folder. Trimming runs only after the new file is complete, so the new bundle
 * counts toward the limit. Any failure deletes the partly written file and is rethrown as
 * CallHomeEventServiceException, so a failed call leaves no broken bundle behind.
 */
package com.company.product.services.home.event.core.operations;

import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes product events into an event bundle: a zip file in the "event-data" storage folder that
 * holds one JSON entry with the product version and the events. Bundle names begin with their
 * creation time, so the first by name is the oldest; the folder keeps at most
 * {@link #MAX_EVENT_BUNDLE_COUNT} bundles, the oldest are dropped first.
 */
@Component
public class CreateEventBundleOperation {

    /**
     * The single entry inside each zip; whatever reads a bundle must look for this name.
     */
    public static final String TARGET_FILE = "events.json";
    static final int MAX_EVENT_BUNDLE_COUNT = 100;
    private static final String EVENT_DATA_FOLDER = "event-data";

    @Autowired private StorageFolderService storageFolderService;

    public File run(Collection<? extends ProductEvent> events) throws CallHomeEventServiceException {
        // Declared outside the try so the catch can delete it; it is still null if the failure
        // comes before the name is set, and deleteQuietly ignores null.
        File bundleFile = null;
        try {
            File folder = storageFolderService.getFolder(EVENT_DATA_FOLDER);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The 17-digit time pattern sorts as text in time order, which dropOldestBundles
            // relies on; the random uuid keeps two bundles of the same millisecond apart.
            String name = "event-bundle-" + DateTimeFormat.forPattern("yyyyMMddHHmmssSSS").print(now)
                    + "-" + UUID.randomUUID().toString().replace("-", "") + ".zip";
            bundleFile = new File(folder, name);

            ProductVersion version = VersionService.getProductVersion();
            // The events are copied into a new list, so later changes to the caller's collection
            // do not alter the bundle.
            EventBundle bundle = new EventBundle()
                    .setProductUuid(version.getProductUuid())
                    .setProductVersion(version.getVersion())
                    .setProductBuild(version.getBuild())
                    .setCreated(now.getMillis())
                    .setEvents(new ArrayList<>(events));

            try (OutputStream out = Files.newOutputStream(bundleFile.toPath());
                 ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out))) {
                zos.putNextEntry(new ZipEntry(TARGET_FILE));
                JsonWriter writer = SerializationUtils.createJsonWriter(zos);
                SerializationUtils.getSharedGsonInstance().toJson(bundle, EventBundle.class, writer);
                // Flushing pushes the writer's buffered JSON into the entry before closeEntry;
                // without it the entry could end short.
                writer.flush();
                zos.closeEntry();
                // Completes the archive; try-with-resources then closes the streams.
                zos.finish();
            }

            // Reached only after a successful write, so a failed run never deletes old bundles.
            dropOldestBundles(folder);
            return bundleFile;
        } catch (Throwable t) {
            // Failures in dropOldestBundles also land here and delete the newly written bundle
            // before rethrowing.
            FileUtils.deleteQuietly(bundleFile);
            throw new CallHomeEventServiceException(t);
        }
    }

    private void dropOldestBundles(File folder) {
        // Only .zip files count; a null listing, such as for a missing or unreadable folder, means
        // nothing to trim.
        File[] bundles = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (bundles == null || bundles.length <= MAX_EVENT_BUNDLE_COUNT) {
            return;
        }
        // Names sort by their time prefix, so the first are the oldest; with 103 bundles, i runs
        // from 0 to 2 and the three oldest are deleted, leaving 100.
        Arrays.sort(bundles, Comparator.comparing(File::getName));
        for (int i = 0; i < bundles.length - MAX_EVENT_BUNDLE_COUNT; i++) {
            FileUtils.deleteQuietly(bundles[i]);
        }
    }

    /**
     * The JSON content of an event bundle.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class EventBundle {

        /**
         * Filled from VersionService when the bundle is written.
         */
        private String productUuid;
        private String productVersion;
        private String productBuild;
        /**
         * Milliseconds since the epoch.
         */
        private long created;
        private List<ProductEvent> events;
    }
}
