package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * The row that a kind of activity keeps beside its {@link Activity}.
 */
public interface ActivitySpecific extends Identifiable {
}
