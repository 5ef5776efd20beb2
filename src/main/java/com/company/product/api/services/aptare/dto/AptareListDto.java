/*
 * Wraps a list with a total and a lastSessionTime; the constructors set only list and total, so
 * lastSessionTime stays 0 until set.
 */
package com.company.product.api.services.aptare.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A list of report rows for the collector, with their total and, for sessions, the time the
 * collection was read up to.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AptareListDto<T> {

    private List<T> list;
    private int total;
    private long lastSessionTime;

    /**
     * A null list gives total 0; a list of 3 rows gives 3.
     */
    public AptareListDto(List<T> list) {
        this(list, list == null ? 0 : list.size());
    }

    public AptareListDto(List<T> list, int total) {
        this.list = list;
        this.total = total;
    }
}
