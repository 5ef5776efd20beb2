/*
 * Checks an e-mail address first by its shape and then by a DNS lookup of its domain, through the
 * JDK's JNDI DNS provider with a short timeout. After the shape test, a domain is rejected only
 * when DNS reports it as nonexistent or it has neither MX nor A records.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.services.util.logging.Alerter;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks that an e-mail address given at registration is not made up.
 */
@Component
public class CheckFakeEmailOperation {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@([^@\\s]+\\.[^@\\s]+)$");

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Whether the address can receive mail: it is well formed and its domain has a mail server
     * (an MX record) or at least an address (an A record). A domain that cannot be looked up at
     * all (no DNS) is given the benefit of the doubt.
     */
    public boolean run(String email) {
        if (email == null) {
            return false;
        }
        // Trimming first lets surrounding spaces through, while spaces inside the address still
        // fail the pattern.
        Matcher matcher = EMAIL.matcher(email.trim());
        if (!matcher.matches()) {
            return false;
        }
        String domain = matcher.group(1);
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        // The first query waits 3000 ms and is retried once, which bounds how long a slow resolver
        // can hold up the check.
        environment.put("com.sun.jndi.dns.timeout.initial", "3000");
        environment.put("com.sun.jndi.dns.timeout.retries", "1");
        DirContext context = null;
        try {
            context = new InitialDirContext(environment);
            // Only MX and A are requested. For a domain with neither, both gets below return null
            // and the result is false.
            Attributes attributes = context.getAttributes(domain, new String[] {"MX", "A"});
            Attribute mx = attributes.get("MX");
            Attribute a = attributes.get("A");
            return (mx != null && mx.size() > 0) || (a != null && a.size() > 0);
        } catch (NameNotFoundException e) {
            return false;
        } catch (NamingException e) {
            alerter.l7warn("services.registration.email.domain.not.checked", domain, e.getMessage());
            return true;
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    // nothing to release
                }
            }
        }
    }
}
