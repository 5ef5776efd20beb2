/*
 * Tracks authenticated users across all HTTP sessions by watching session attributes. When a
 * Spring Security context holding a UserAuthenticationToken is bound to a session, the user id
 * goes into the LoggedUserStore and a shared counter rises; when that context is unbound, both
 * steps are reversed. Spring passes in the application context first, and that callback registers
 * this bean on the servlet context, so session events reach it only after that registration. An
 * application-wide LOGGED_IN flag in the servlet context mirrors whether the counter is above
 * zero, and isLoggedIn reads that flag.
 */
package com.company.product.ui;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.security.user.core.LoggedUserStore;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class SessionBindingListener implements HttpSessionAttributeListener, ApplicationContextAware {

    @Autowired
    private LoggedUserStore loggedUserStore;

    @Autowired
    private WebApplicationContext applicationContext;

    private static final String LOGGED_IN = "LOGGED_IN";

    /**
     * Counts tracked security contexts across every session, not distinct users, so the same user
     * logged in from two sessions counts twice.
     */
    private final AtomicInteger loggedInCount = new AtomicInteger();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Registering a listener needs the servlet context, which only a web context provides; any
        // other context type is rejected with a RuntimeException.
        if (applicationContext instanceof WebApplicationContext) {
            ((WebApplicationContext) applicationContext).getServletContext().addListener(this);
        } else {
            throw new RuntimeException("must be inside a web application context");
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent se) {
        if (se != null) {
            if (se.getValue() instanceof SecurityContextImpl
                    && ((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken) {
                Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).getAuthentication()).getAccountInfo().getUserId();
                loggedUserStore.addUser(userId);
                loggedInCount.incrementAndGet();
                applicationContext.getServletContext().setAttribute(LOGGED_IN, true);
            }
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent se) {
        if (se != null) {
            if (se.getValue() instanceof SecurityContextImpl
                    && ((SecurityContextImpl) se.getValue()).getAuthentication() instanceof UserAuthenticationToken) {
                Long userId = ((UserAuthenticationToken) ((SecurityContextImpl) se.getValue()).getAuthentication()).getAccountInfo().getUserId();
                loggedUserStore.removeUser(userId);
                // The shared flag is cleared only when no other tracked context remains.
                if (loggedInCount.decrementAndGet() <= 0) {
                    // Example: two sessions log in (count 2), then one logs out (count 1) and the
                    // flag stays; when the second logs out (count 0) the flag is removed.
                    applicationContext.getServletContext().removeAttribute(LOGGED_IN);
                }
            }
        }
    }

    /**
     * Replacing the attribute leaves the store, the counter and the flag untouched.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent se) {
        // We should do nothing here
    }

    /**
     * Returns true while the flag is set; an absent attribute reads as false.
     */
    public boolean isLoggedIn() {
        Boolean value = (Boolean) applicationContext.getServletContext().getAttribute(LOGGED_IN);
        return value != null ? value : false;
    }
}
