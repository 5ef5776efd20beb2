/*
 * Holds twelve message keys that word one activity and turns each into text on demand: every
 * getter hands its key to text, which looks it up through Lang and, when asked, upper-cases the
 * first letter. The fields are final and set once by the constructor. Nothing is resolved ahead of
 * time, so each getter call asks Lang again.
 */
package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.i18n.Lang;

/**
 * The words of an activity on a kind of hypervisor, as message keys: e.g. "backup", "back up",
 * "backing up", "backed up", "VM". Each getter gives the localized word; with capitalize its first
 * letter is upper case, to start a sentence.
 */
public class JobTypeDescriptor {

    /**
     * Each field holds a message key, not display text; only the getters resolve it.
     */
    private final String name;
    private final String jobTypeName;
    private final String action;
    private final String presentAction;
    private final String pastAction;
    private final String sourceObject;
    private final String targetObject;
    private final String sourceDisk;
    private final String targetDisk;
    private final String snapshot;
    private final String storage;
    private final String host;

    /**
     * All twelve parameters are Strings taken by position, so swapping two arguments still
     * compiles and shows up only as wrong wording.
     */
    public JobTypeDescriptor(String name, String jobTypeName, String action, String presentAction, String pastAction,
                             String sourceObject, String targetObject, String sourceDisk, String targetDisk,
                             String snapshot, String storage, String host) {
        this.name = name;
        this.jobTypeName = jobTypeName;
        this.action = action;
        this.presentAction = presentAction;
        this.pastAction = pastAction;
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
        this.sourceDisk = sourceDisk;
        this.targetDisk = targetDisk;
        this.snapshot = snapshot;
        this.storage = storage;
        this.host = host;
    }

    private static String text(String key, boolean capitalize) {
        String text = Lang.get(key);
        // Null or empty text is returned unchanged, so the substring calls below always have at
        // least one character to work on.
        if (!capitalize || text == null || text.isEmpty()) {
            return text;
        }
        // Only the first character changes: "back up" becomes "Back up" and the rest keeps its
        // case. toUpperCase without an argument uses the default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public String getName(boolean capitalize) {
        return text(name, capitalize);
    }

    public String getJobTypeName(boolean capitalize) {
        return text(jobTypeName, capitalize);
    }

    public String getAction(boolean capitalize) {
        return text(action, capitalize);
    }

    public String getPresentAction(boolean capitalize) {
        return text(presentAction, capitalize);
    }

    public String getPastAction(boolean capitalize) {
        return text(pastAction, capitalize);
    }

    public String getSourceObject(boolean capitalize) {
        return text(sourceObject, capitalize);
    }

    public String getTargetObject(boolean capitalize) {
        return text(targetObject, capitalize);
    }

    public String getSourceDisk(boolean capitalize) {
        return text(sourceDisk, capitalize);
    }

    public String getTargetDisk(boolean capitalize) {
        return text(targetDisk, capitalize);
    }

    public String getSnapshot(boolean capitalize) {
        return text(snapshot, capitalize);
    }

    public String getStorage(boolean capitalize) {
        return text(storage, capitalize);
    }

    public String getHost(boolean capitalize) {
        return text(host, capitalize);
    }

    @Override
    public String toString() {
        // Shows three of the raw keys, not localized text, and leaves the other nine out.
        return "JobTypeDescriptor{name='" + name + "', jobTypeName='" + jobTypeName + "', sourceObject='" + sourceObject + "'}";
    }
}
