/*
 * Lists the reasons a savepoint is kept by retention. Each constant holds an i18n message key, and
 * toString resolves it through Lang, so printing a constant shows localized text rather than the
 * identifier.
 */
package com.company.product.services.savepoint.util;

import com.company.product.services.i18n.Lang;

public enum RetentionPolicy {

    LastSavePoint("services.savepoint.policy.last.savepoint"),
    AdditionalSavePoint("services.savepoint.policy.additional.savepoint"),
    MaxSavepointCount ("services.savepoint.policy.keep.max.count"),
    ProtectedSavePoint("services.savepoint.policy.protected.by.user"),

    KeepDayCount("services.savepoint.policy.keep.day.count"),
    KeepWeekCount("services.savepoint.policy.keep.week.count"),
    KeepMonthCount("services.savepoint.policy.keep.month.count"),
    KeepYearCount("services.savepoint.policy.keep.year.count"),
    KeepImmutableCount("services.savepoint.policy.keep.immutable.count"),
    UsedByOtherJob("services.savepoint.policy.used.by.job"),

    KeepOnlyFullSavePoint("services.savepoint.policy.keep.only.full.in.chain")
    ;

    /**
     * Message key, not display text.
     */
    private String name;

    RetentionPolicy(String name) {
        this.name = name;
    }

    /**
     * The key is resolved on every call, so the text follows the current language; name() still
     * returns the Java identifier.
     */
    @Override
    public String toString() {
        return Lang.get(name);
    }
}
