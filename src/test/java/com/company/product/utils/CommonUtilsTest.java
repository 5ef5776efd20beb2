/*
 * Checks CommonUtils helpers one behaviour per test, calling them on plain inputs and comparing
 * with literal results. The only state is the files in a JUnit temporary folder and a small tree
 * of Item objects. The tree is built parent first, because each Item holds a fixed reference to
 * its parent.
 */
package com.company.product.utils;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonUtilsTest {

    /**
     * An inventory item of the test: a folder or a machine below a parent.
     */
    private static class Item implements Hierarchical, Identifiable {
        /**
         * Serves as the Identifiable id and builds the name, e.g. id 3 gives item-3.
         */
        private final Long id;
        /**
         * Null marks a root. The parent is fixed at construction, so a tree is built from the root
         * down.
         */
        private final Item parent;

        Item(Long id, Item parent) {
            this.id = id;
            this.parent = parent;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return "item-" + id;
        }

        @Override
        public Hierarchical getParent() {
            return parent;
        }

        /**
         * Every item is accessible and NORMAL, and setCondition ignores its argument, so only the
         * parent chain differs between items.
         */
        @Override
        public boolean isAccessible() {
            return true;
        }

        @Override
        public CONDITION getCondition() {
            return CONDITION.NORMAL;
        }

        @Override
        public void setCondition(CONDITION condition) {
        }
    }

    /**
     * The ordinals RED 0, GREEN 1 and BLUE 2 give the expected numbers below.
     */
    private enum COLOR {RED, GREEN, BLUE}

    @Test
    void aUniqueFileTakesTheFirstFreeNumberedName(@TempDir File folder) throws IOException {
        // Each call sees the files made by the calls before it: the first takes report.csv, then
        // the name gets [1], then [2].
        File first = CommonUtils.createUniqueFile(folder, "report", ".csv");
        File second = CommonUtils.createUniqueFile(folder, "report", ".csv");
        File third = CommonUtils.createUniqueFile(folder, "report", ".csv");

        assertEquals(Arrays.asList("report.csv", "report[1].csv", "report[2].csv"),
                Arrays.asList(first.getName(), second.getName(), third.getName()));
        // The third name is backed by a real file, so the helper creates the file rather than only
        // choosing a name.
        assertTrue(third.isFile());
    }

    @Test
    void userdataPathsBecomeWebPaths() {
        // Backslashes become slashes and the userdata prefix is replaced by /c, so
        // userdata\img\a.png becomes /c/img/a.png.
        assertEquals("/c/img/a.png", CommonUtils.userdataToWebPath("userdata\\img\\a.png"));
        // The path is cut at the given folder name, logos, and placed under /c/static, with a
        // /t/t1 prefix for tenant t1.
        assertEquals("/t/t1/c/static/logos/a.png", CommonUtils.userdataToWebPath2("t1", "logos", "/x/logos/a.png"));
        // A null tenant drops the prefix, and a Windows path with a drive letter is cut in the
        // same way.
        assertEquals("/c/static/logos/a.png", CommonUtils.userdataToWebPath2(null, "logos", "C:\\data\\logos\\a.png"));
        // A missing final character is appended once; a string already ending in it comes back
        // unchanged.
        assertEquals("a/", CommonUtils.appendIfNotPresent("a", '/'));
        assertEquals("a/", CommonUtils.appendIfNotPresent("a/", '/'));
    }

    @Test
    void enumsBecomeTheirOrdinalsForQueries() {
        assertEquals(2, CommonUtils.toOrdinal(COLOR.BLUE));
        // An enum array comes back as an Object array of ordinals, and a list as a list of them,
        // in the same order.
        assertArrayEquals(new Object[]{0, 2}, (Object[]) CommonUtils.toOrdinal(new COLOR[]{COLOR.RED, COLOR.BLUE}));
        assertEquals(Arrays.asList(1, 0), CommonUtils.toOrdinal(Arrays.asList(COLOR.GREEN, COLOR.RED)));
        // A value that is not an enum passes through unchanged.
        assertEquals("RED", CommonUtils.toOrdinal("RED"));
    }

    @Test
    void anItemIsAParentOnlyOfItemsBelowIt() {
        Item root = new Item(1L, null);
        Item folder = new Item(2L, root);
        Item vm = new Item(3L, folder);

        // isParentOf follows the parent chain upward, so root counts as a parent of its grandchild
        // vm.
        assertTrue(CommonUtils.isParentOf(root, vm));
        assertTrue(CommonUtils.isParentOf(folder, vm));
        // An item is not its own parent, and vm is not a parent of its ancestor root.
        assertFalse(CommonUtils.isParentOf(vm, vm));
        assertFalse(CommonUtils.isParentOf(vm, root));
    }

    @Test
    void listsOfItemsAreWrittenAndReadBackAsCommaSeparatedText() {
        List<String> items = CommonUtils.getItemList("a,b,c");
        assertEquals(Arrays.asList("a", "b", "c"), items);
        assertEquals("a,b,c", CommonUtils.getItemString(items));
        // Empty text gives an empty list, and a null list gives empty text, not null.
        assertTrue(CommonUtils.getItemList("").isEmpty());
        assertEquals("", CommonUtils.getItemString(null));

        // 2.675 has no exact double form and is stored just below that value, so expecting 2.68
        // shows the rounding is half up on the decimal value; rounding the scaled binary value
        // would give 2.67.
        assertEquals(2.68, CommonUtils.roundDecimal(2.675, 2));
        // With a repeated alias, the map keeps one key per alias in first-seen order, a then b,
        // and a keeps index 0 from its first occurrence.
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(CommonUtils.getColumnAliasToIndex(new String[]{"a", "b", "a"}).keySet().toArray()));
        assertEquals(0, CommonUtils.getColumnAliasToIndex(new String[]{"a", "b", "a"}).get("a"));
    }
}
