/*
 * Provides stateless static helpers used across the product. They pull ids, names and UUIDs out of
 * Identifiable collections, join and split strings, map userdata paths to web paths, and walk
 * Hierarchical parent chains. Other helpers create uniquely named files, build credentials from a
 * Credential, supply locale defaults, round decimals and turn enums into ordinals. The only shared
 * state is CREATE_FILE_LOCK, which serializes createUniqueFile across threads. Many helpers return
 * an empty value for null or empty input, but several dereference their arguments directly and
 * throw on null.
 */
package com.company.product.utils;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.aop.TargetClassAware;

public class CommonUtils {
    /**
     * Makes the exists-then-create check in createUniqueFile atomic among threads of this JVM, so
     * two callers cannot claim the same name. It does not coordinate with other processes.
     */
    private static final Object CREATE_FILE_LOCK = new Object();

    public static String getName(@N Identifiable item) {
        return item == null ? null : item.getName();
    }

    public static Long getId(@N Identifiable item) {
        return item == null ? null : item.getId();
    }

    /**
     * For null or empty input this returns the CommonConstants.EMPTY_LONG constant rather than a
     * new array. A null id on an element is copied through as null.
     */
    public static Long[] extractIds(List<? extends Identifiable> list) {
        if (list == null || list.isEmpty()) {
            return CommonConstants.EMPTY_LONG;
        }
        Long[] result = new Long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i).getId();
        }
        return result;
    }

    /**
     * The empty result is Collections.emptyList(), which is immutable, so callers must not add to
     * it.
     */
    public static List<Long> extractIdsToList(Collection<? extends Identifiable> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(list.size());
        for (Identifiable element : list) {
            result.add(element.getId());
        }
        return result;
    }

    public static String toNamesString(Collection<? extends Identifiable> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        List<String> names = items.stream().map(Identifiable::getName).collect(Collectors.toList());
        return org.apache.commons.lang3.StringUtils.join(names, ", ");
    }

    public static String toString(Collection items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        return org.apache.commons.lang3.StringUtils.join(items, ", ");
    }

    /**
     * Elements are appended with no separator, so a collection of "a" and "b" gives "[ab]". A null
     * element throws on toString().
     */
    public static String toStringCollection(Collection items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder s = new StringBuilder("[");
        items.forEach(o -> s.append(o.toString()));
        s.append("]");
        return s.toString();
    }

    /**
     * The id is the key, so a later element with the same id replaces an earlier one. target must
     * be non-null and mutable.
     */
    public static void extractIdsToMap(List<? extends Identifiable> source, Map<Long, ? super Identifiable> target) {
        if (source == null || source.isEmpty()) {
            return;
        }
        for (Identifiable element : source) {
            target.put(element.getId(), element);
        }
    }

    public static List<String> extractNames(List<? extends Identifiable> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(list.size());
        for (Identifiable identifiable : list) {
            result.add(identifiable.getName());
        }
        return result;
    }

    /**
     * For example, "userdata\img\a.png" becomes "userdata/img/a.png", then "/img/a.png", then
     * "/c/img/a.png". The "userdata" prefix is removed only when the path starts with it.
     */
    public static String userdataToWebPath(String localPath) {
        if (localPath == null) {
            return null;
        }
        // all windows \ converted to web path /
        String updatedLocalPath = localPath.replace("\\", "/");

        updatedLocalPath = org.apache.commons.lang3.StringUtils.removeStart(updatedLocalPath, "userdata");
        return "/c" + updatedLocalPath;
    }

    /**
     * For example, tid "t1", folder "logos" and localPath "C:\data\logos\x.png" cut after "logos"
     * to "\x.png", which becomes "x.png" and then "/t/t1/c/static/logos/x.png". If folder is not
     * found, the whole path is kept. Only one leading separator is removed, and inner backslashes
     * stay.
     */
    public static String userdataToWebPath2(String tid, String folder, String localPath) {
        if (localPath == null) {
            return null;
        }
        String path = localPath;
        int start = path.indexOf(folder);
        if (start >= 0) {
            path = path.substring(start + folder.length());
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        } else if (path.startsWith("\\")) {
            path = path.substring(1);
        }

        if (tid == null || tid.isEmpty()) {
            path = "/c" + "/static" + "/" + folder + "/" + path;
        } else {
            path = "/t" + "/" + tid + "/c" + "/static" + "/" + folder + "/" + path;
        }
        return path;
    }

    /**
     * For example, "a/" with '/' is returned unchanged, "a" becomes "a/", and "" becomes "/".
     */
    public static String appendIfNotPresent(String src, char chr) {
        if (src == null) {
            return null;
        }
        if (src.isEmpty()) {
            return String.valueOf(chr);
        } else {
            return src.charAt(src.length() - 1) == chr ? src : (src + chr);
        }
    }

    /**
     * Returns the first argument that is neither null nor "", or null when all are empty or no
     * arguments are given.
     */
    public static String firstNonEmpty(String... strings) {
        for (String str : strings) {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(str)) {
                return str;
            }
        }
        return null;
    }

    /**
     * When two elements share a UUID, the later one wins. A null collection throws.
     */
    public static <T extends IdentifiableUuid> Map<String, T> extractUuids(Collection<T> collection) {
        Map<String, T> extractedUuids = new HashMap<>(collection.size());
        for (IdentifiableUuid uuidHolder : collection) {
            extractedUuids.put(uuidHolder.getUuid(), (T) uuidHolder);
        }
        return extractedUuids;
    }

    public static <T extends IdentifiableUuid> List<String> extractUuidsToList(Collection<T> collection) {
        List<String> extractedUuids = new ArrayList<>(collection.size());
        for (IdentifiableUuid uuidHolder : collection) {
            extractedUuids.add(uuidHolder.getUuid());
        }
        return extractedUuids;
    }

    public static String replaceNonAsciiCharacters(String source, @N String replacement) {
        // replaceAll treats the replacement as a regex replacement string, so any "$" or "\" in it
        // is interpreted. For example, "café" with "?" gives "caf?".
        return source.replaceAll("[^\\x00-\\x7F]", replacement == null ? "" : replacement);
    }

    /**
     * Matches by id value only and ignores class, so entities of different types with equal ids
     * count as a match. A null id in the list throws.
     */
    public static boolean containsIdentifiable(Collection<? extends Identifiable> list, Identifiable needle) {
        for (Identifiable identifiable : list) {
            if (identifiable.getId().equals(needle.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares every pair and returns true on the first shared id. Empty list or needles give
     * false.
     */
    public static boolean containsAnyIdentifiable(Collection<? extends Identifiable> list, Collection<? extends Identifiable> needles) {
        for (Identifiable identifiable : list) {
            for (Identifiable needle : needles) {
                if (identifiable.getId().equals(needle.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For Spring AOP proxies this returns the target class. For a Hibernate proxy that is
     * uninitialized and has no session, it returns the persistent class without loading anything.
     * Otherwise getImplementation() is called, which loads a proxy that is not yet initialized.
     */
    public static Class resolveClass(Object object) {
        if (object instanceof TargetClassAware) {
            return ((TargetClassAware) object).getTargetClass();
        }
        // Considers Hibernate uninitialized proxies
        if (object instanceof HibernateProxy) {
            HibernateProxy proxy = (HibernateProxy) object;
            LazyInitializer li = proxy.getHibernateLazyInitializer();
            return li.isUninitialized() && li.getSession() == null ? li.getPersistentClass() : li.getImplementation().getClass();
        }
        return object.getClass();
    }

    /**
     * This default and the three that follow are fixed constants that do not depend on the locale.
     */
    public static CommonConstants.CLOCK_FORMAT getDefaultClockFormat() {
        return CommonConstants.CLOCK_FORMAT.CLOCK_24_HOUR;
    }

    public static CommonConstants.SHORT_DATE_FORMAT getDefaultShortDateFormat() {
        return CommonConstants.SHORT_DATE_FORMAT.DATESHORT4;
    }

    public static CommonConstants.LONG_DATE_FORMAT getDefaultLongDateFormat() {
        return CommonConstants.LONG_DATE_FORMAT.DATELONG2;
    }

    public static CommonConstants.FIRST_DAY_OF_WEEK getDefaultFirstDayOfWeek() {
        return CommonConstants.FIRST_DAY_OF_WEEK.MONDAY;
    }

    /**
     * Depends on the JVM default locale. Any decimal separator other than '.' maps to COMMA.
     */
    public static CommonConstants.DECIMAL_SYMBOL getDefaultDecimalSymbol() {
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        char decimalSeparator = symbols.getDecimalSeparator();
        if (decimalSeparator == '.') {
            return CommonConstants.DECIMAL_SYMBOL.DOT;
        } else {
            return CommonConstants.DECIMAL_SYMBOL.COMMA;
        }
    }

    /**
     * Checks the item itself first, then only the root of its parent chain, so intermediate
     * ancestors are never checked. Returns null when the root is neither DiscoveryItemAware nor a
     * DiscoveryItem.
     */
    public static DiscoveryItem getDiscoveryItem(Hierarchical inventoryItem) {
        Hierarchical parent = inventoryItem;
        if (parent instanceof DiscoveryItemAware) {
            return ((DiscoveryItemAware) parent).getDiscoveryItem();
        }
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        if (parent instanceof DiscoveryItemAware) {
            return ((DiscoveryItemAware) parent).getDiscoveryItem();
        }
        if (parent instanceof DiscoveryItem) {
            return ((DiscoveryItem) parent);
        }
        return null;
    }

    /**
     * For example, name "report" and extension ".csv" try report.csv, then report[1].csv up to
     * report[100].csv, creating the first one that is free. The extension is concatenated as
     * given, so it must include its dot. The UUID-named fallback is only constructed, not created
     * on disk.
     */
    public static File createUniqueFile(File folder, String name, String extension) throws IOException {
        File targetFile;
        File uniqueFile;
        targetFile = new File(folder, name + extension);
        synchronized (CREATE_FILE_LOCK) {
            if (!targetFile.exists() && targetFile.createNewFile()) {
                // no need open file descriptor here
                return targetFile;
            }
            for (int i = 1; i <= 100; i++) {
                String targetName = name + '[' + i + ']' + extension;
                targetFile = new File(folder, targetName);
                if (!targetFile.exists() && targetFile.createNewFile()) {
                    // no need open file descriptor here
                    return targetFile;
                }
            }
            // generate unique file name one more time
            uniqueFile = new File(folder, name + '[' + UUID.randomUUID() + ']' + extension);
        }
        return uniqueFile;
    }

    /**
     * Walks the ancestors of potentialChild but not the child itself, and matches on the same
     * runtime class and an equal id. Both arguments and every ancestor compared must be
     * Identifiable, or the cast throws.
     */
    public static boolean isParentOf(Hierarchical potentialParent, Hierarchical potentialChild) {
        while (potentialChild.getParent() != null) {
            potentialChild = potentialChild.getParent();
            if (potentialChild.getClass().equals(potentialParent.getClass())
                && ((Identifiable) potentialChild).getId().equals(((Identifiable) potentialParent).getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the Base64-encoded key from userdata settings, decodes it as UTF-8 and publishes it as
     * a system property. A missing or empty key throws IllegalArgumentException.
     */
    public static void setupDatabaseEncryptionPassword() {
        UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
        String key = userdataSettingsService.getValue("database.encryption.key");
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("database.encryption.key was NOT found in the config.properties file. " +
                    "It is required to decrypt the existing database fields.");
        }
        System.setProperty("database.encryption.key", new String(Base64.decodeBase64(key), StandardCharsets.UTF_8));
    }

    /**
     * The lookup uses the current thread's context class loader, so the result can differ between
     * threads.
     */
    public static boolean existResource(String resource) {
        return Thread.currentThread().getContextClassLoader().getResource(resource) != null;
    }

    public static String getNoneOnEmptyName(Identifiable item) {
        return com.company.product.services.i18n.RenderingUtils.prettyEmpty(item, "common.none");
    }

    /**
     * Returns the localized "common.none" text for null or empty input, and behaves the same as
     * getNoneOnEmpty1.
     */
    public static String getNoneOnEmpty(String text) {
        if (text == null || text.length() == 0) {
            return Lang.get("common.none");
        }
        return text;
    }

    public static String getNoneOnEmpty1(@N String text) {
        if (text == null || text.isEmpty()) {
            return Lang.get("common.none");
        }
        return text;
    }

    /**
     * Collects the VIDs of all ancestors, excluding the item itself. Ancestors that are not
     * Identifiable are skipped, but the walk continues past them.
     */
    public static Set<String> getParents(Hierarchical inventoryItem) {
        Set<String> parents = new HashSet<>();
        Hierarchical parent = inventoryItem.getParent();

        while (parent != null) {
            if (parent instanceof Identifiable) {
                String vid = InventoryTypeService.toVid((Identifiable) parent);
                parents.add(vid);
            }
            parent = parent.getParent();
        }
        return parents;
    }

    /**
     * A missing file is not an error. Any Throwable, including Errors, is logged as a warning and
     * then an error, and is never rethrown.
     */
    public static void deleteIfExists(File file, Alerter alerter) {
        try {
            Files.deleteIfExists(Paths.get(file.getPath()));
        } catch (Throwable t) {
            alerter.l7warn("common.error.delete.file.failed", new Object[]{file.getName()});
            alerter.error(t);
        }
    }

    /**
     * A null private key gives username/password credentials. Otherwise PKI credentials are built,
     * which also carry the password.
     */
    public static EntranceCredentials getEntranceCredentials(Credential credential) {
        EntranceCredentials cred;
        if (Objects.isNull(credential.getPrivateKey())) {
            cred = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
        } else {
            cred = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(),
                    credential.getPassword());
        }
        return cred;
    }

    /**
     * Returns the first element in iteration order, which for unordered sets is arbitrary.
     */
    public static String getFirstOrNull(Collection<String> items) {
        return items != null && !items.isEmpty() ? items.iterator().next() : null;
    }

    /**
     * Splits on commas without trimming and drops trailing empty parts: "a, b" gives ["a", " b"],
     * and "a,," gives ["a"]. The result is a mutable ArrayList.
     */
    public static List<String> getItemList(String itemString) {
        if (itemString == null || itemString.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(Arrays.asList(itemString.split(",")));
    }

    /**
     * Inverse of getItemList, except that whitespace and dropped empty parts are not restored. A
     * null list gives "".
     */
    public static String getItemString(Collection<String> itemList) {
        if (itemList == null) {
            return "";
        }
        return String.join(",", itemList);
    }

    public static String createUserAgentString() {
        ProductVersion productVersion = VersionService.getProductVersion();
        return productVersion.getProductAcronymName() + "_" + productVersion.getVersion();
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 2.675 with 2 places rounds HALF_UP to
     * 2.68. Negative places throw IllegalArgumentException, and NaN or infinite values throw from
     * valueOf.
     */
    public static double roundDecimal(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Maps each alias to its index in insertion order, and the first occurrence wins: ["a", "b",
     * "a"] gives {a=0, b=1}.
     */
    public static Map<String, Integer> getColumnAliasToIndex(String[] aliases) {
        return IntStream.range(0, aliases.length)
                .boxed()
                .collect(Collectors.toMap(i -> aliases[i], Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
    }

    /**
     * Only the first element is tested for Enum, so a mixed array or list throws
     * ClassCastException. Empty arrays and lists, and non-enum values, are returned unchanged.
     * Arrays become Object[] of Integer and lists become a new ArrayList.
     */
    public static Object toOrdinal(Object value) {
        if (value instanceof Enum) {
            return ((Enum) value).ordinal();
        } else if (value instanceof Object[] && ((Object[]) value).length > 0 && ((Object[]) value)[0] instanceof Enum) {
            Object[] converted = new Object[((Object[]) value).length];
            for (int i = 0; i < ((Object[]) value).length; i++) {
                converted[i] = ((Enum) ((Object[]) value)[i]).ordinal();
            }
            return converted;
        } else if (value instanceof List && !((List) value).isEmpty() && ((List) value).get(0) instanceof Enum) {
            List converted = new ArrayList(((List<Enum>) value).size());
            for (int i = 0; i < ((List) value).size(); i++) {
                converted.add(((Enum) ((List) value).get(i)).ordinal());
            }
            return converted;
        } else {
            return value;
        }
    }
}
