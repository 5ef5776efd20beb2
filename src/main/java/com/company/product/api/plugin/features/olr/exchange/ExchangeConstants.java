/*
 * Holds only enums: the item importance used by the Exchange models, and the search attributes
 * whose constant names are what a criterion's attribute string refers to.
 */
package com.company.product.api.plugin.features.olr.exchange;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;

/**
 * Constants of Exchange item recovery.
 */
public class ExchangeConstants {

    public enum IMPORTANCE {LOW, NORMAL, HIGH}

    /**
     * The attributes of Exchange items that a search can match.
     */
    public enum SEARCH_ATTRIBUTE implements OlrSearchAttribute {NAME, SUBJECT, FROM, TO, BODY}
}
