/*
 * Lombok generates getters and setters; the setters return this, allowing chains such as
 * toDto(path).setStart(0).setLimit(50). paths starts as an empty list, so it is null only if it is
 * set to null.
 */
package com.company.product.services.rts.exchange.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What to list in an Exchange database: the path of ids, the page and a search condition.
 */
@Data
@Accessors(chain = true)
public class ExchangeDto {

    /**
     * The ids along the path: database, mailbox, then folders.
     */
    private List<String> paths = new ArrayList<>();

    private Integer start;

    private Integer limit;

    private String searchCondition;
}
