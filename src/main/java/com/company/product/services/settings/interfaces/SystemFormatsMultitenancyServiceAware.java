/*
 * Gives the formats of the current call's tenant as one SystemFormatsInfo value.
 */
package com.company.product.services.settings.interfaces;

import com.company.product.services.i18n.core.model.SystemFormatsInfo;

/**
 * The date, time and number formats of the tenant in whose context the current call runs.
 */
public interface SystemFormatsMultitenancyServiceAware {

    SystemFormatsInfo getSystemFormatsInfo();
}
