/*
 * Servlet filter that passes each response to a static header callback, when one is set, and then
 * sends the request down the chain.
 */
package com.company.product.utils.tomcat;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Web filter that puts the product's security headers on every response, before the request goes
 * on. The product sets what the headers are at startup.
 */
public class SecurityHeadersFilter implements Filter {

    /**
     * Static and volatile, so a callback set at startup from another thread reaches every filter
     * instance. Null means no headers are added.
     */
    private static volatile Consumer<Object> headerProcessor;

    public static void setHeaderProcessor(Consumer<Object> processor) {
        headerProcessor = processor;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        /* nothing to set up */
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Read once, so a change during the request cannot swap the callback between the check and
        // the call. Headers go on before the chain runs, while the response is not yet committed.
        Consumer<Object> processor = headerProcessor;
        if (processor != null) {
            processor.accept(response);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        /* nothing to release */
    }
}
