package com.company.product.services.settings.interfaces;

/**
 * The email settings of the tenant in whose context the current call runs.
 */
public interface EmailMultitenancyServiceAware {

    /**
     * True when email can be sent.
     */
    boolean isConfigured();
}
