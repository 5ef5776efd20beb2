/*
 * Holds the variables and locale that Thymeleaf reads while it processes a template. Values set
 * through putVariable and values put straight into the map from getVariables land in the same
 * store, so the IContext lookups see both.
 */
package com.company.product.services.util.templating.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.thymeleaf.context.IContext;

/**
 * Variables handed to a template; callers fill them with {@link #putVariable} or through the
 * map of {@link #getVariables()} before the template is processed.
 */
public class TemplatingContext implements IContext {

    /**
     * A name that was never put gives null, as HashMap does; a name put twice keeps its last
     * value.
     */
    private final Map<String, Object> variables = new HashMap<>();
    private Locale locale;

    /**
     * Takes the JVM default locale once, at construction.
     */
    public TemplatingContext() {
        this(Locale.getDefault());
    }

    public TemplatingContext(Locale locale) {
        this.locale = locale;
    }

    public TemplatingContext putVariable(String name, Object value) {
        variables.put(name, value);
        return this;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    @Override
    public Set<String> getVariableNames() {
        return variables.keySet();
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(name);
    }
}
