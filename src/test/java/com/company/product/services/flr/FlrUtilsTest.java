/*
 * Exercises FlrUtils, which turns a FlrSessionListResult into a paged FlrListDto of
 * RecoverableItemDto and maps recovery failures to text. A real ItemDtoFactory and
 * ItemRecoveryResolverService are shared by the tests, and page fixes the other wrapListResult
 * arguments so each case varies only start, limit and filter. The cases cover a file-level listing
 * paged in memory, an application listing that holds only a window of a larger list, search hits
 * with paths relative to the search root, and failure reasons found through the cause chain.
 */
package com.company.product.services.flr;

import com.company.product.api.plugin.features.flr.FlrException;
import com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.catalina.connector.ClientAbortException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlrUtilsTest {

    private final ItemDtoFactory factory = new ItemDtoFactory();

    private final ItemRecoveryResolverService resolverService = new ItemRecoveryResolverService();

    /**
     * Folders get no children and zero sizes and times; only name and path matter to these
     * listings.
     */
    private static FlrFolder folder(String name, String path) {
        FlrFolder folder = new FlrFolder(name, 0L, 0L, new FlrFile[0]);
        folder.setPath(path);
        return folder;
    }

    private static FlrFile file(String name, String path) {
        FlrFile file = new FlrFile(name, 10L, 0L);
        file.setPath(path);
        return file;
    }

    private static List<String> names(FlrListDto<RecoverableItemDto> list) {
        return list.getNodes().stream().map(RecoverableItemDto::getName).collect(Collectors.toList());
    }

    /**
     * The false, null and null arguments stay fixed, so each case differs only in paging and
     * filter.
     */
    private FlrListDto<RecoverableItemDto> page(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER filter) {
        return FlrUtils.wrapListResult(result, start, limit, filter, false, null, factory, resolverService, null);
    }

    @Test
    void aFileLevelListingPagesOnlyTheItemsThatPassTheFilterAndCountsThemAll() {
        // Six slots hold three folders, two files and one null; the null entry is left out of both
        // the pages and the totals.
        RestorableItem[] objects = {folder("b", "/"), file("a", "/"), null, folder("c", "/"), file("d", "/"), folder("e", "/")};
        FlrSessionListResult result = new FlrSessionListResult(objects, "/", false, false, FlrConstants.LIST_RESULT.OK, null, null, 6);

        // Start 1 and limit 1 over the folders b, c and e pick c, while total counts all three
        // folders rather than the page.
        FlrListDto<RecoverableItemDto> folders = page(result, 1, 1, FlrConstants.LIST_FILTER.CONTAINERS_ONLY);
        assertEquals(List.of("c"), names(folders));
        assertEquals(3, folders.getTotal());

        FlrListDto<RecoverableItemDto> files = page(result, 0, 10, FlrConstants.LIST_FILTER.NON_CONTAINERS_ONLY);
        assertEquals(List.of("a", "d"), names(files));
        assertEquals(2, files.getTotal());

        // A negative limit takes everything from start: of the five non-null items b, a, c, d, e,
        // index 4 is e, and total is 5.
        FlrListDto<RecoverableItemDto> all = page(result, 4, -5, FlrConstants.LIST_FILTER.NORMAL);
        assertEquals(List.of("e"), names(all));
        assertEquals(5, all.getTotal());

        // Start 6 lies past the five items, and total then comes back 0 rather than 5.
        FlrListDto<RecoverableItemDto> pastTheEnd = page(result, 6, 10, FlrConstants.LIST_FILTER.NORMAL);
        assertTrue(pastTheEnd.getNodes().isEmpty());
        assertEquals(0, pastTheEnd.getTotal());
    }

    @Test
    void anApplicationListingReadsTheRequestedPageOutOfItsWindowAndKeepsTheServerTotal() {
        RestorableItem[] window = {file("w100", "/"), file("w101", "/"), file("w102", "/"), file("w103", "/"),
                file("w104", "/"), file("w105", "/")};
        // The window holds items 100 to 105 of a list of 500, so a requested start is read
        // relative to offset 100.
        FlrSessionListResult result = new FlrSessionListResult(window, "/db", true, true, FlrConstants.LIST_RESULT.OK, 100, 6, 500);

        // Start 102 maps to window index 2, so limit 3 yields w102 to w104, and total stays 500
        // instead of the window size.
        FlrListDto<RecoverableItemDto> middle = page(result, 102, 3, FlrConstants.LIST_FILTER.NORMAL);
        assertEquals(List.of("w102", "w103", "w104"), names(middle));
        assertEquals(500, middle.getTotal());

        // Start 104 with limit 50 is cut off at the window end, giving only w104 and w105.
        FlrListDto<RecoverableItemDto> overrun = page(result, 104, 50, FlrConstants.LIST_FILTER.NORMAL);
        assertEquals(List.of("w104", "w105"), names(overrun));
    }

    @Test
    void searchHitsGetPathsRelativeToTheSearchRootWithFoldersFirst() {
        FilesystemObjectNameResolver resolver = new NameResolver();
        RestorableItem[] hits = {file("b.txt", "docs/x"), folder("Reports", "docs"), file("A.txt", null)};
        // The hits lie under the search root /d-1/p-1, whose disk and partition ids the resolver
        // knows.
        FlrSessionListResult result = new FlrSessionListResult(hits, "/d-1/p-1", false, false, FlrConstants.LIST_RESULT.OK, 0, 3, 10);

        FlrListDto<RecoverableItemDto> list = FlrUtils.wrapSearchListResult(result, factory, FlrFsObject.class, resolver);

        // Folders come first, then files in name order.
        assertEquals(List.of("Reports", "A.txt", "b.txt"), names(list));
        // Parent paths stay relative to the search root, and a hit with a null path gets an empty
        // parent path.
        assertEquals(List.of("docs", "", "docs/x"),
                list.getNodes().stream().map(RecoverableItemDto::getParentPath).collect(Collectors.toList()));
        assertEquals(3, list.getTotal());
        // hasMore is true while total is 3, so it is not derived from the number of nodes
        // returned.
        assertTrue(list.isHasMore());

        // A null item array, with a trailing slash on the root, yields no nodes and no more pages
        // instead of failing.
        FlrSessionListResult empty = new FlrSessionListResult(null, "/d-1/p-1/", false, false, FlrConstants.LIST_RESULT.OK, 0, 0, 0);
        FlrListDto<RecoverableItemDto> none = FlrUtils.wrapSearchListResult(empty, factory, FlrFsObject.class, resolver);
        assertTrue(none.getNodes().isEmpty());
        assertFalse(none.isHasMore());
    }

    @Test
    void aRecoveryFailureIsExplainedByItsFileLevelReason() {
        // The reason sits on the FlrException under the RuntimeException and is mapped to its Lang
        // text.
        assertEquals(Lang.get("services.flr.error.not.supported.format"), FlrUtils.getReasonTextByErrorCode(
                new RuntimeException(new FlrException("bad image", FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT))));
        // A ClientAbortException cause wins over the INTERNAL_ERROR reason and gives the
        // client-aborted text.
        assertEquals(Lang.get("services.flr.error.client.aborted"), FlrUtils.getReasonTextByErrorCode(
                new FlrException(new ClientAbortException("gone"), FlrFailureReason.INTERNAL_ERROR)));
        // INTERNAL_ERROR without a special cause falls back to the FlrException's own message.
        assertEquals("mount failed", FlrUtils.getReasonTextByErrorCode(
                new RuntimeException(new FlrException("mount failed", FlrFailureReason.INTERNAL_ERROR))));
        // With no FlrException in the chain, the inner cause's message is returned, not the
        // wrapper's.
        assertEquals("no session",
                FlrUtils.getReasonTextByErrorCode(new RuntimeException(new IllegalStateException("no session"))));
    }

    /**
     * Names the disk "d-1" and the partition "p-1" of a session as the user sees them.
     */
    private static class NameResolver implements FilesystemObjectNameResolver {
        @Override
        public String diskToName(String diskUuid) {
            // Only the ids used in the search root resolve; every other lookup answers null.
            return "d-1".equals(diskUuid) ? "Disk 1" : null;
        }

        @Override
        public String diskFromName(String diskName) {
            return "Disk 1".equals(diskName) ? "d-1" : null;
        }

        @Override
        public String diskToPath(String mountPath) {
            return null;
        }

        @Override
        public String partitionToName(String partitionUuid) {
            return "p-1".equals(partitionUuid) ? "Volume C" : null;
        }

        @Override
        public String partitionFromName(String diskName, String partitionName) {
            return "Volume C".equals(partitionName) ? "p-1" : null;
        }

        @Override
        public String getDiskPartNameByMountPath(String mountPath) {
            return null;
        }

        @Override
        public String getDiskPartNameByVolumePath(String volumePath) {
            return null;
        }

        @Override
        public String getDiskPartNameByDevicePath(String devicePath) {
            return null;
        }

        @Override
        public String getPatchedVolumePathByVolumePath(String volumePath) {
            return null;
        }
    }
}
