package com.company.product.services.util.expert.localization.interfaces;

import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;

/**
 * Только если сервису требуется многоязычность в контексте тенанта, следует реализовать этот интерфейс.
 */
public interface ExpertLocalizationMultitenancyServiceAware {
    /**
     * Returns the localization module for the tenant in whose context the current call runs.
     */
    public LocalizationModule getCurrentLocalizationInfo();
}
