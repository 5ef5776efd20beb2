package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.Pair;

import java.util.Map;

/**
 * A rule that the product-qualified-lead configuration is refined by. Every strategy bean collects
 * the data it needs into a shared context, validates each header and button of the configuration,
 * and tells whether one matches the collected data. Results pair the verdict with the reason of a
 * refusal.
 */
public interface ProcessingStrategy {

    /**
     * Checks that a header or button is well formed for this strategy.
     */
    Pair<Boolean, String> validate(Object obj);

    /**
     * Puts the data this strategy matches against into the context.
     */
    void collect(Map<String, Object> context) throws Exception;

    /**
     * Whether a header or button matches the collected data.
     */
    Pair<Boolean, String> match(Object obj, Map<String, Object> context);
}
