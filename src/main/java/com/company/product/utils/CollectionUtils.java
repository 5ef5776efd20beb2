/*
 * Static helpers for building new modifiable lists, sets and maps from varargs, and for
 * null-tolerant checks, lookups, comparisons and text output. Builders treat a null array as
 * empty, and the checks treat null as empty. The two map builders share one filler that reads the
 * arguments as alternating keys and values.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Short ways to build and check collections.
 */
@SuppressWarnings("unchecked")
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A new modifiable list of the items.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items) {
        // The array is copied, so later changes to it don't reach the list. A bare null argument
        // arrives as a null array and gives an empty list.
        return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }

    /**
     * A new modifiable list of the items.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arlm(T... items) {
        return arl(items);
    }

    /**
     * Returns the varargs array itself without copying; an array passed in directly comes back as
     * the same object.
     */
    @SafeVarargs
    public static <T> T[] ar(T... items) {
        return items;
    }

    /**
     * A new set of the items, in the order given.
     */
    @SafeVarargs
    public static <T> HashSet<T> set(T... items) {
        // A LinkedHashSet is returned through the HashSet type, which is what keeps the items in
        // the order given; duplicates keep their first place.
        HashSet<T> set = new LinkedHashSet<>();
        if (items != null) {
            set.addAll(Arrays.asList(items));
        }
        return set;
    }

    /**
     * A new map of the keys and values given one after the other: key, value, key, value...
     */
    public static <K, V> HashMap<K, V> map(Object... keysAndValues) {
        return fill(new HashMap<>(), keysAndValues);
    }

    /**
     * Like map, keeping the order in which the keys are given.
     */
    public static <K, V> LinkedHashMap<K, V> lmap(Object... keysAndValues) {
        return fill(new LinkedHashMap<>(), keysAndValues);
    }

    /**
     * The casts are unchecked. A key or value of the wrong type raises ClassCastException only
     * later, where the map is read.
     */
    private static <K, V, M extends Map<K, V>> M fill(M map, Object... keysAndValues) {
        if (keysAndValues == null) {
            return map;
        }
        // An odd count means a key has no value: map("a", 1, "b") throws.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs: " + Arrays.toString(keysAndValues));
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A repeated key keeps its last value: map("a", 1, "a", 2) gives {a=2}.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotNullAndNotEmpty(Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    public static boolean isNotNullAndNotEmpty(Map<?, ?> map) {
        return !isNullOrEmpty(map);
    }

    public static boolean isNotNullAndNotEmpty(Object[] array) {
        return !isNullOrEmpty(array);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return isNullOrEmpty(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        // On null, returns the shared unmodifiable empty list, so adding to the result fails.
        // Otherwise it returns the same list, not a copy.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * The values of the map for the keys, in the keys' order; keys that the map lacks are skipped.
     */
    public static <K, V> List<V> collect(Map<K, ? extends V> map, Collection<K> keys) {
        List<V> result = new ArrayList<>();
        if (map == null || keys == null) {
            return result;
        }
        for (K key : keys) {
            V value = map.get(key);
            // Keys that map to null are skipped just like missing ones. A key repeated in keys
            // adds its value again.
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * A new list of the items, typed as their common supertype.
     */
    public static <T> List<T> convertFrom(Collection<? extends T> items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public static boolean containsAny(Collection<?> collection, Collection<?> candidates) {
        // A null on either side, or empty candidates, gives false.
        if (collection == null || candidates == null) {
            return false;
        }
        for (Object candidate : candidates) {
            if (collection.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether both hold the same items, in any order; two nulls are equal.
     */
    public static boolean equals(Collection<?> first, Collection<?> second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Counts are not compared per item: [a, a, b] and [a, b, b] have the same size and contain
        // each other, so they count as equal.
        return first.size() == second.size() && first.containsAll(second) && second.containsAll(first);
    }

    /**
     * The items, separated by commas.
     */
    public static String toString(Collection<?> items) {
        if (items == null) {
            return "null";
        }
        // An empty collection gives "", and null items print as "null".
        return items.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /**
     * The entries, as "key=value" separated by commas.
     */
    public static String toString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        // Entries come out in the map's own iteration order.
        return map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
    }

    /**
     * The items, one a line.
     */
    public static String toPrettyString(Collection<?> items) {
        if (items == null) {
            return "null";
        }
        return items.stream().map(String::valueOf).collect(Collectors.joining(System.lineSeparator()));
    }
}
