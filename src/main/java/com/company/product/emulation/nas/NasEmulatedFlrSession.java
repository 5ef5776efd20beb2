/*
 * Emulates a file-share recovery session whose top level is two fixed backed-up folders, built
 * once in the constructor with the paths /Departments and /Home. list and search treat a null or
 * slash-only path as the share root. At the root, list answers the folders themselves and search
 * looks inside each of them. Any other path goes to the EmulatedFileTree as given. Downloads
 * stream the tree's generated content with the product line added to the caller's comment; no call
 * order is needed and close does nothing.
 */
package com.company.product.emulation.nas;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.emulation.flr.EmulatedFileTree;
import com.nakivo.nbr.controller.backup.nasflr.NasFlrSessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Emulated recovery session on a file share backup: the backed-up folders of the share, whose
 * content an EmulatedFileTree makes up. Paths start with the name of a backed-up folder. It is a
 * NAS session of the plugin controller library, which the program tells apart from the other
 * file-level sessions, but every call is answered here.
 */
public class NasEmulatedFlrSession extends NasFlrSessionImpl {

    private static final String[] SHARE_FOLDERS = {"Departments", "Home"};

    private final ProductMetadataService pms;
    private final EmulatedFileTree tree = new EmulatedFileTree(1);
    private final FlrFolder[] folders;

    public NasEmulatedFlrSession(ProductMetadataService pms) {
        // The parent gets a fresh random UUID, so each session carries a different id.
        super(UUID.randomUUID().toString());
        this.pms = pms;
        this.folders = new FlrFolder[SHARE_FOLDERS.length];
        // Seconds, not milliseconds, since the epoch, matching the file times FlrEmulatedSession
        // uses.
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < SHARE_FOLDERS.length; i++) {
            // Folders have size 0 and no children here; their content comes only from the tree
            // when their path is listed.
            folders[i] = new FlrFolder(SHARE_FOLDERS[i], 0L, now, new FlrFile[0]);
            folders[i].setPath("/" + SHARE_FOLDERS[i]);
        }
    }

    @Override
    public NasOpenResult open(FlrOpenRequest request) throws GenericException {
        return new NasOpenResult(folders);
    }

    /**
     * The root of the share lists the backed-up folders.
     */
    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        // replace strips every slash, so null, "", "/" and "//" all count as the share root.
        if (request.getPath() == null || request.getPath().replace("/", "").isEmpty()) {
            // The root answers every folder and ignores the request's paging, so the total equals
            // the folder count.
            return new FlrListResult(folders, folders.length);
        }
        int[] total = new int[1];
        List<FlrFile> items = tree.list(request, total);
        return new FlrListResult(items.toArray(new FlrFile[0]), total[0]);
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        List<String> roots = new ArrayList<>();
        // Uses the same root test as list: at the root each folder's path becomes a search root,
        // and any other path is searched as given.
        if (request.getPath() == null || request.getPath().replace("/", "").isEmpty()) {
            for (FlrFolder folder : folders) {
                roots.add(folder.getPath());
            }
        } else {
            roots.add(request.getPath());
        }
        List<FlrFsObject> found = tree.search(roots, request.getToken(), request.getLimit(), request::isStop);
        // Same paging as the disk session: more hits than the limit means another page exists, and
        // the page is cut to the limit.
        boolean hasMore = found.size() > request.getLimit();
        List<FlrFsObject> page = hasMore ? found.subList(0, request.getLimit()) : found;
        if (request.getListener() != null) {
            request.getListener().report(page.size(), 10000);
        }
        return new FlrSearchResult(hasMore, page.toArray(new FlrFsObject[0]));
    }

    @Override
    public void download(NasDownloadRequest request) throws GenericException {
        if (request.getListener() != null) {
            request.getListener().downloadStarted();
        }
        // Same form as the disk session's comment: caller comment, a newline, then the product
        // line, or the product line alone when there is none.
        String product = "Created by " + pms.getProductMetadata().getProductName() + " v" + pms.getProductMetadata().getVersion();
        // Every output type other than FILE_RAW is passed to the tree as true.
        tree.download(request.getPaths(), request.getOutputType() != DownloadRequest.OUTPUT_TYPE.FILE_RAW,
                request.getComment() == null ? product : request.getComment() + "\n" + product, request.getStream(), request::isStop);
    }

    @Override
    public void close() {
        // nothing is mounted for an emulated session
    }
}
