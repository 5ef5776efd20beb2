/*
 * Lombok data class with chained setters; the left-out names and their reasons are kept in
 * separate lists.
 */
package com.company.product.api.services.autoupdate.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The transporters that an update would leave out, with the reasons, and the number of all
 * transporters.
 */
@Data
@Accessors(chain = true)
public class PreCheckAutoUpdateResponseDto {

    private List<String> wontUpdateList;
    private Integer total;
    private List<TransporterReason> reasonList;
    /**
     * A primitive boolean, so it reads false when unset.
     */
    private boolean hasIoFilter;
}
