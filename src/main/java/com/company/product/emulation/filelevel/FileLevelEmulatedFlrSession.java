/*
 * Emulates a file-level recovery session. open and search return fixed placeholder folders, list
 * returns an empty result, and download writes generated text to the caller's output stream. The
 * metadata service passed to the constructor supplies the product name and version written into
 * each download. The download loop polls the request's stop flag, so a caller can cancel it
 * between writes.
 */
package com.company.product.emulation.filelevel;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FileLevelEmulatedFlrSession implements FileLevelFlrSession {
    /**
     * Read only in download, to build the "Created by" line.
     */
    private ProductMetadataService pms;

    public FileLevelEmulatedFlrSession(ProductMetadataService pms) {
        this.pms = pms;
    }

    @Override
    public FileLevelOpenResult open(FlrOpenRequest request) throws GenericException {
        // Two folders, each with a fixed size and timestamp and no files. The request is not read,
        // so every open returns the same tree.
        FlrFolder[] folders = {new FlrFolder("test folder 1", 500_000L, 1643897516L, new FlrFile[0]),
                new FlrFolder("test folder 2", 100_000L, 1643897516L, new FlrFile[0])};
        return new FileLevelOpenResult(folders);
    }

    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        System.out.println("FLR emulator for file level: got list request");
        // You would normally request here files and subfolders and return them in response.
        // That is not necessary for file level connectors.
        System.out.println("FLR emulator for file level: sent list response");
        // Returns an empty file array and 0 whatever path was asked for.
        return new FlrListResult(new FlrFile[0], 0);
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        System.out.println("FLR emulator for file level: got search request");
        FlrFsObject[] folders = {new FlrFolder("test folder 1", 500_000L, 1643897516L, new FlrFile[0])};
        System.out.println("FLR emulator for file level: sent search response");
        // The false flag and the single folder are fixed; the search request is not read.
        return new FlrSearchResult(false, folders);
    }

    @Override
    public void download(FileLevelDownloadRequest request) throws GenericException {
        System.out.println("FLR emulator for file level: got download request: " + Arrays.toString(request.getPaths()));
        OutputStream stream = request.getStream();
        try {
            // The listener is told the download started before any bytes are written.
            request.getListener().downloadStarted();

            // The optional comment comes first, ahead of the product line; a null comment is
            // skipped.
            if (request.getComment() != null) {
                stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
            }
            // For a product named X at version 1.0 this writes "Created by X v1.0", with no
            // newline before the filler that follows.
            String comment = "Created by " + pms.getProductMetadata().getProductName() + " v"
                    + pms.getProductMetadata().getVersion();
            stream.write(comment.getBytes(StandardCharsets.UTF_8));

            // Writes up to 100 batches of 1000 copies of "test string". An uninterrupted run
            // writes 100,000 copies, 1,100,000 bytes, with a flush and a 300 ms pause per batch,
            // so about 30 seconds in all.
            for (int k = 0; k < 100; k++) {
                for (int i = 0; i < 1000; i++) {
                    // This break only leaves the inner loop, so the outer check is what ends the
                    // batches.
                    if (request.isStop()) {
                        break;
                    }
                    stream.write("test string".getBytes(StandardCharsets.UTF_8));
                }
                // Skips the flush and pause for a stopped batch.
                if (request.isStop()) {
                    break;
                }
                stream.flush();
                Utils.sleepPeacefully(300L);
            }

            // The close comes before the stop check, so a cancelled download still closes the
            // caller's stream.
            stream.close();
            if (request.isStop()) {
                // Cancellation is reported as StoppedActionException, which the catch below wraps
                // in GenericException just like I/O errors.
                throw new StoppedActionException();
            }
        } catch (IOException | StoppedActionException e) {
            throw new GenericException(e);
        }
        // Printed only when the download ran to the end without a stop or an error.
        System.out.println("FLR emulator for file level: sent download response");
    }

    @Override
    public void close() {
        // Only waits one second; the session holds nothing to release.
        Utils.sleepPeacefully(1000L);
    }

}
