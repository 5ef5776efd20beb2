/*
 * Narrows the savepoint listing to one backup object through targetVid and applies the DataFilter
 * to that set.
 */
package com.company.product.api.services.tape.backup.dto;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the tape savepoints of a backup object.
 */
@Data
@Accessors(chain = true)
public class ListSavepointRequest {

    private String targetVid;

    private DataFilter filter;
}
