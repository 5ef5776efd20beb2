/*
 * Builds a read-only display snapshot of a recovery session from a RecoveryInfo. State, percent,
 * title and description are all fixed once in the constructor and exposed only through Lombok
 * getters. Title keys are built from the lower-cased state name, so every state needs a matching
 * status title entry in Lang.
 */
package com.company.product.hypervisors.physical.bmr.core.model;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import lombok.Getter;

/**
 * What the user sees of a recovery session: its state, its progress in percent and a title and
 * description taken from the last event of the session, or from its state when there is no event.
 * A session that no longer exists (it timed out or was removed) shows as FAILED.
 */
@Getter
public class RecoveryStatus {

    private final RecoveryInfo.STATE state;
    private final int progress;
    private final String title;
    private final String description;

    public RecoveryStatus(RecoveryInfo recoveryInfo) {
        // A null info stands for a session that no longer exists. All four final fields are set
        // here and the constructor returns early, so each is assigned exactly once.
        if (recoveryInfo == null) {
            state = RecoveryInfo.STATE.FAILED;
            progress = 0;
            title = Lang.get("physical.bmr.status.title." + state.name().toLowerCase());
            description = Lang.get("physical.bmr.session.not.exists", "");
            return;
        }

        state = recoveryInfo.getState();
        // SUCCEEDED overrides any listener value, so a finished session always reads 100 even if
        // its listener last reported less.
        if (state == RecoveryInfo.STATE.SUCCEEDED) {
            progress = 100;
        } else if (recoveryInfo.getProgressListener() != null
                && recoveryInfo.getProgressListener().getProgressListener() != null) {
            // Both listener levels are null-checked before the read; if either is missing,
            // progress falls back to 0.
            progress = recoveryInfo.getProgressListener().getProgressListener().getCurrentProgress();
        } else {
            progress = 0;
        }

        AbstractEvent lastEvent = recoveryInfo.getLastEvent();
        if (lastEvent != null) {
            title = lastEvent.getTitle();
            description = lastEvent.getDescription();
        } else {
            // Example: state FAILED gives the key physical.bmr.status.title.failed, and the
            // description stays empty.
            title = Lang.get("physical.bmr.status.title." + state.name().toLowerCase());
            description = "";
        }
    }
}
