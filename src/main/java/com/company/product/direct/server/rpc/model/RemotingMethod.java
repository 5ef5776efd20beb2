/*
 * Holds what the router needs about one callable method: its action name, the interface Method,
 * the annotation whose flags it passes on, and the parameter names. All fields are set once in the
 * constructor. Each flag getter reads the annotation on every call.
 */
package com.company.product.direct.server.rpc.model;

import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.lang.reflect.Method;

/**
 * A method that the router may call: the interface method and the flags of its annotation.
 */
public class RemotingMethod {

    private final String action;
    private final Method method;
    private final RemotingApiMethod annotation;
    private final String[] parameterNames;

    /**
     * @param parameterNames the names of the parameters (from the implementing method), or null
     *                       when they can't be read
     */
    public RemotingMethod(String action, Method method, RemotingApiMethod annotation, String[] parameterNames) {
        this.action = action;
        this.method = method;
        this.annotation = annotation;
        this.parameterNames = parameterNames;
    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return method.getName();
    }

    public Method getMethod() {
        return method;
    }

    /**
     * The names of the parameters, the names of a form post's fields; null when unknown.
     */
    public String[] getParameterNames() {
        // Returns the stored array itself, so changes a caller makes to its entries are seen by
        // every later caller.
        return parameterNames;
    }

    /**
     * The number of parameters.
     */
    public int getLen() {
        // Derived from the interface Method, so it always equals the number of values dispatch
        // requires in a non-null argument array.
        return method.getParameterCount();
    }

    public boolean isMasterTenantAllowed() {
        return annotation.isMasterTenantAllowed();
    }

    public boolean isTenantAllowed() {
        return annotation.isTenantAllowed();
    }

    public boolean isDisableBatching() {
        return annotation.disableBatching();
    }

    public boolean isDisableBuffering() {
        return annotation.disableBuffering();
    }

    public boolean isDeleteFile() {
        // Backed by the annotation's killFile flag under a different name.
        return annotation.killFile();
    }

    public boolean isSkipResponseWrite() {
        return annotation.skipResponseWrite();
    }

    public boolean isUseMultipartResponse() {
        return annotation.useMultipartResponse();
    }

    /**
     * True when a parameter takes an uploaded file.
     */
    public boolean isFormHandler() {
        // Compares exact types only. A method taking (String, File) or (File[]) is a form handler;
        // one taking a subclass of File is not.
        for (Class<?> type : method.getParameterTypes()) {
            if (type == java.io.File.class || type == java.io.File[].class) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Gives "Action.method", the same form the lookup error messages use.
        return action + "." + method.getName();
    }
}
