/*
 * Immutable piece of a Filter. toQueryText writes field, operator and value back to back exactly
 * as given, and uses conditionOperator only when another condition follows.
 */
package com.company.product.libs.vcloud.service.call.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One condition of a query filter, e.g. field "vc", operator "==" and a value, joined to the
 * next condition with the given condition operator ("," for OR, ";" for AND).
 */
@Getter
@ToString
@AllArgsConstructor
public class Condition {

    private final String field;

    private final String operator;

    private final String value;

    private final String conditionOperator;
}
