/*
 * Gives the web application's Spring context a parent that is held in a static field. The product
 * sets this field before the servlet container starts the web application.
 */
package com.company.product.utils.spring;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;

/**
 * Spring's context loader for the web application, whose context becomes a child of the
 * product's root context, so that the web beans reach the services. The product sets the root
 * context before it installs the web application.
 */
public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {

    /**
     * Volatile, so the container's startup thread sees a context set from another thread. Null
     * leaves the web context without a parent.
     */
    private static volatile ApplicationContext parentContextRef;

    public static void setParentContextRef(ApplicationContext parentContext) {
        parentContextRef = parentContext;
    }

    public static ApplicationContext getParentContextRef() {
        return parentContextRef;
    }

    @Override
    protected ApplicationContext loadParentContext(ServletContext servletContext) {
        return parentContextRef;
    }
}
