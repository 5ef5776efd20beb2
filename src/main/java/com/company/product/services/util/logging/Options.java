/*
 * Holds the items that one log line's prefix names and renders them as "[a/b] ". Targets that are
 * not text go through a resolver the caller passes in. Subclasses change how such a target is
 * shown by overriding renderTarget.
 */
package com.company.product.services.util.logging;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Options of one log line: the items its prefix names. A string target is taken as it is; any
 * other target is turned into its vid by the alerter.
 */
public class Options {

    private final Object[] prefixTargets;

    protected Options(Object[] prefixTargets) {
        // A null array becomes empty, so toPrefix never has to check it.
        this.prefixTargets = prefixTargets == null ? new Object[0] : prefixTargets;
    }

    /**
     * Example: prefixedBy(job, vm) gives the prefix "[job vid/vm vid] ".
     */
    public static Options prefixedBy(Object... prefixTargets) {
        return new Options(prefixTargets);
    }

    /**
     * For an item known only by its vid and name; no lookup is made.
     */
    public static Options prefixedByVidAndName(String vid, String name) {
        return new Options(new Object[]{vid, name});
    }

    public Object[] getPrefixTargets() {
        // Returns the stored array itself, which is the caller's own array; changing it changes
        // later prefixes.
        return prefixTargets;
    }

    /**
     * The prefix text, empty when there are no targets.
     */
    public String toPrefix(Function<Object, String> vidResolver) {
        StringBuilder sb = new StringBuilder();
        for (Object target : prefixTargets) {
            if (target == null) {
                continue;
            }
            // Text targets skip the resolver; e.g. prefixedBy("x", job), with the resolver giving
            // "j1" for job, yields "[x/j1] ".
            String text = target instanceof CharSequence ? target.toString() : renderTarget(target, vidResolver);
            // Null and empty texts are dropped without leaving a stray slash.
            if (text == null || text.isEmpty()) {
                continue;
            }
            // The first kept text opens the bracket and later ones are joined by a slash.
            sb.append(sb.length() == 0 ? "[" : "/").append(text);
        }
        // The bracket is closed only when something was kept, so no usable targets give an empty
        // string.
        return sb.length() == 0 ? "" : sb.append("] ").toString();
    }

    protected String renderTarget(Object target, Function<Object, String> vidResolver) {
        try {
            return vidResolver.apply(target);
        } catch (Throwable t) {
            return String.valueOf(target);
        }
    }

    @Override
    public String toString() {
        return "Options{prefixTargets=" + Arrays.toString(prefixTargets) + '}';
    }
}
