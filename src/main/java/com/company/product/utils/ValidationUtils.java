/*
 * Argument checks that callers make before they act on input. Each assert method tests one
 * condition and, when it fails, throws the exception built by invalid from the caller's message
 * key and arguments, so a single key covers every way a value can fail. The null-or variants skip
 * the check for a null value. The collection and array variants first require at least one item
 * and then check each item through the single-value method. The boolean isValidId and isValidVid
 * hold the rules that the assertions reuse.
 */
package com.company.product.utils;

import com.company.product.services.i18n.Lang;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks of the values that callers hand in. A failed check throws an
 * {@link IllegalArgumentException} whose message is the message key filled with its arguments.
 */
public final class ValidationUtils {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private ValidationUtils() {
    }

    /**
     * Returns the exception instead of throwing it, so each check writes throw invalid(...) and
     * the compiler sees the branch end there.
     */
    private static IllegalArgumentException invalid(String messageKey, Object... arguments) {
        return new IllegalArgumentException(Lang.get(messageKey, arguments));
    }

    /* ---------------------------------------------------------------------------------------------
     * Presence
     * ------------------------------------------------------------------------------------------- */

    public static void assertNotNull(Object value, String messageKey, Object... arguments) {
        if (value == null) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * The value must be null.
     */
    public static void assertNotSet(Object value, String messageKey, Object... arguments) {
        if (value != null) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * The value must be there and not empty: a text with other characters than blanks, a
     * collection, map or array with at least one item.
     */
    public static void assertNotEmpty(Object value, String messageKey, Object... arguments) {
        if (isEmpty(value)) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * The text must be there, with at least the given number of characters besides surrounding
     * blanks.
     */
    public static void assertNotEmpty(String value, int minLength, String messageKey, Object... arguments) {
        // Surrounding blanks don't count. "  ab  " has length 2, so minLength 3 fails and
        // minLength 2 passes. minLength 0 still rejects null.
        if (value == null || value.trim().length() < minLength) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * Whether the value is there and not empty, as assertNotEmpty asks; the message is not used.
     */
    public static boolean isNotEmpty(Object value, String messageKey, Object... arguments) {
        // Only isEmpty decides the result, so this method never throws.
        return !isEmpty(value);
    }

    /**
     * Null is empty. A CharSequence is empty when trimming leaves nothing; a collection, map or
     * object array is empty when it has no items. Anything else counts as not empty, including
     * numbers and primitive arrays: an empty int[] is not an Object[].
     */
    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    /**
     * At least one of the values must be true.
     */
    public static void assertOneTrue(Boolean[] values, String messageKey, Object... arguments) {
        // A null array, an empty one, or one holding only false and null values fails. {null,
        // FALSE, TRUE} passes at its third item.
        if (values != null) {
            for (Boolean value : values) {
                if (Boolean.TRUE.equals(value)) {
                    return;
                }
            }
        }
        throw invalid(messageKey, arguments);
    }

    /* ---------------------------------------------------------------------------------------------
     * Ids and vids
     * ------------------------------------------------------------------------------------------- */

    /**
     * Whether the id is one that the database gives: a number above 0.
     */
    public static boolean isValidId(Long id) {
        // 0 and negative numbers are never ids: -1 and 0 fail, 1 passes.
        return id != null && id > 0;
    }

    public static void assertValidId(Long id, String messageKey, Object... arguments) {
        if (!isValidId(id)) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * There must be ids, each of them valid.
     */
    public static void assertValidId(Collection<Long> ids, String messageKey, Object... arguments) {
        // An empty collection fails even though no single id in it is wrong. After that check, a
        // null element fails through isValidId.
        if (ids == null || ids.isEmpty()) {
            throw invalid(messageKey, arguments);
        }
        for (Long id : ids) {
            assertValidId(id, messageKey, arguments);
        }
    }

    /**
     * Same rules as the collection form, applied to an array.
     */
    public static void assertValidId(Long[] ids, String messageKey, Object... arguments) {
        if (ids == null || ids.length == 0) {
            throw invalid(messageKey, arguments);
        }
        for (Long id : ids) {
            assertValidId(id, messageKey, arguments);
        }
    }

    /**
     * Null is accepted. Any other value must pass assertValidId, so 0 fails here.
     */
    public static void assertNullOrValidId(Long id, String messageKey, Object... arguments) {
        if (id != null) {
            assertValidId(id, messageKey, arguments);
        }
    }

    /**
     * Whether the vid has the form "type-id": a type name, a dash and a valid id.
     */
    public static boolean isValidVid(String vid) {
        if (vid == null) {
            return false;
        }
        // Only the first dash splits the type from the id, so everything after that dash must
        // parse as a long.
        int separator = vid.indexOf('-');
        // A dash at the start ("-5", an empty type) or at the end ("vm-") is rejected before any
        // parsing.
        if (separator <= 0 || separator == vid.length() - 1) {
            return false;
        }
        try {
            // Traces: "vm-12" is valid. "vm-0" and "vm--3" fail the id check, with ids 0 and -3.
            // "vm-+7" passes because Long.valueOf accepts the sign. "vm-a-3" and ids beyond the
            // long range throw NumberFormatException and give false. The type part is checked only
            // for being non-empty.
            return isValidId(Long.valueOf(vid.substring(separator + 1)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void assertValidVid(String vid, String messageKey, Object... arguments) {
        if (!isValidVid(vid)) {
            throw invalid(messageKey, arguments);
        }
    }

    public static void assertNullOrValidVid(String vid, String messageKey, Object... arguments) {
        // Null passes; any other value must be a valid vid.
        if (vid != null) {
            assertValidVid(vid, messageKey, arguments);
        }
    }

    /**
     * There must be vids, each of them valid.
     */
    public static void assertValidVidList(Collection<String> vids, String messageKey, Object... arguments) {
        // An empty collection fails, and a null element fails in isValidVid.
        if (vids == null || vids.isEmpty()) {
            throw invalid(messageKey, arguments);
        }
        for (String vid : vids) {
            assertValidVid(vid, messageKey, arguments);
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Ranges
     * ------------------------------------------------------------------------------------------- */

    /**
     * The number must be there and within min..max.
     */
    public static void assertInRange(Number value, long min, long max, String messageKey, Object... arguments) {
        // The bounds are inclusive and compared through longValue, which drops fractions: 2.9 with
        // min 0 and max 2 reads as 2 and passes.
        if (value == null || value.longValue() < min || value.longValue() > max) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * The text must be there, with min..max characters.
     */
    public static void assertInRange(String value, long min, long max, String messageKey, Object... arguments) {
        // Counts the raw UTF-16 length with blanks included; assertTrimmedInRange ignores
        // surrounding blanks. The bounds are inclusive.
        if (value == null || value.length() < min || value.length() > max) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * The collection must be there, with min..max items.
     */
    public static void assertInRange(Collection<?> value, long min, long max, String messageKey, Object... arguments) {
        // Null fails even when min is 0.
        if (value == null || value.size() < min || value.size() > max) {
            throw invalid(messageKey, arguments);
        }
    }

    public static void assertInRange(Object[] value, long min, long max, String messageKey, Object... arguments) {
        // Same inclusive bounds, applied to the array length; null fails.
        if (value == null || value.length < min || value.length > max) {
            throw invalid(messageKey, arguments);
        }
    }

    public static void assertNullOrInRange(Number value, long min, long max, String messageKey, Object... arguments) {
        // Null is accepted; a given number must lie within the inclusive bounds.
        if (value != null) {
            assertInRange(value, min, max, messageKey, arguments);
        }
    }

    /**
     * The text, without its surrounding blanks, must have min..max characters.
     */
    public static void assertTrimmedInRange(String value, long min, long max, String messageKey, Object... arguments) {
        // Trims before counting, so "  ab  " passes with min 1 and max 2. Null stays null and
        // fails in assertInRange.
        assertInRange(value == null ? null : value.trim(), min, max, messageKey, arguments);
    }

    /* ---------------------------------------------------------------------------------------------
     * Other values
     * ------------------------------------------------------------------------------------------- */

    public static void assertValidEmail(String email, String messageKey, Object... arguments) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw invalid(messageKey, arguments);
        }
    }

    /**
     * A file, when there is one, must not be larger than the bytes.
     */
    public static void assertFileSize(File file, long maxBytes, String messageKey, Object... arguments) {
        // File.length gives 0 for a file that doesn't exist, so a missing file passes, and so does
        // a null one. The limit is inclusive: a file of exactly maxBytes passes.
        if (file != null && file.length() > maxBytes) {
            throw invalid(messageKey, arguments);
        }
    }
}
