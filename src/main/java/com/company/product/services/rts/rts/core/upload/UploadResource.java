/*
 * Describes one file to copy from the class path to a recovery target and, when execute is set,
 * how to run it there. getResourcePath() names the source, getSystemPath() gives the path it runs
 * under, and getParametersAsArray() gives its arguments. Name, folder and execute are fixed at
 * construction. The system folder and the parameters may be added later through setters that
 * return the instance, so a resource can be built in one chain.
 */
package com.company.product.services.rts.rts.core.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * A file (script, module, signal) uploaded from the class path to a recovery target, and how it
 * is run there.
 */
public class UploadResource {

    /**
     * The file name, as uploaded to the target.
     */
    private final String name;

    /**
     * The class path folder holding the file, e.g. "scripting/rts/file/".
     */
    private final String folder;

    /**
     * Whether the file is run once uploaded.
     */
    private final boolean execute;

    /**
     * The folder the file is run from on the target.
     */
    private String systemFolder;

    /**
     * Raw parameter strings in the order added; each may hold several blank-separated arguments,
     * which only getParametersAsArray() splits.
     */
    private final List<String> parameters = new ArrayList<>();

    public UploadResource(String name, String folder, boolean execute) {
        this.name = name;
        this.folder = folder;
        this.execute = execute;
    }

    public String getName() {
        return name;
    }

    public boolean isExecute() {
        return execute;
    }

    /**
     * The class path resource of the file.
     */
    public String getResourcePath() {
        // Plain concatenation, so the folder must end with "/": "scripting/rts/file/" and "a.sh"
        // give "scripting/rts/file/a.sh".
        return folder + name;
    }

    /**
     * The path the file runs under on the target: its name in the system folder when one is set.
     */
    public String getSystemPath() {
        // Also joined as is: folder "/tmp/rts/" and name "a.sh" give "/tmp/rts/a.sh"; with no
        // folder set the result is just "a.sh".
        return systemFolder == null ? name : systemFolder + name;
    }

    /**
     * Takes the folder, not a full path; passing null goes back to the bare name.
     */
    public UploadResource setSystemPath(String systemFolder) {
        this.systemFolder = systemFolder;
        return this;
    }

    /**
     * A parameter may hold several arguments separated by blanks, e.g. "-s --physical".
     */
    public UploadResource addParameter(String parameter) {
        parameters.add(parameter);
        return this;
    }

    public String[] getParametersAsArray() {
        List<String> result = new ArrayList<>();
        for (String parameter : parameters) {
            // Trimming first avoids a leading empty token, and a blank parameter still yields one
            // empty string, which the check below drops. So "-s --physical" and "  " together give
            // ["-s", "--physical"], and no single argument can contain a blank.
            for (String argument : parameter.trim().split("\\s+")) {
                if (!argument.isEmpty()) {
                    result.add(argument);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * @param hideParameters true to mask the parameters, as in logs
     */
    public String toString(boolean hideParameters) {
        // An empty list prints as [] even when hiding is asked for, so the mask only shows that
        // parameters exist.
        return "UploadResource{" +
                "resource=" + getResourcePath() +
                ", systemPath=" + getSystemPath() +
                ", execute=" + execute +
                ", parameters=" + (hideParameters && !parameters.isEmpty() ? "[***]" : parameters) +
                '}';
    }
}
