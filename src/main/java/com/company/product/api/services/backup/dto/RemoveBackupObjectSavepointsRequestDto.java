/*
 * Request holder where each map key is a backup object vid and its value lists savepoint
 * identifiers as strings.
 */
package com.company.product.api.services.backup.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The savepoints to remove, by backup object vid.
 */
@Data
@Accessors(chain = true)
public class RemoveBackupObjectSavepointsRequestDto {

    private Map<String, List<String>> savepoints;
}
