/*
 * Exports one or more sources to a CIFS path with a credential. The nested FORMAT holds only VMDK,
 * so format is either VMDK or null.
 */
package com.company.product.api.services.exportbackup.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Exports savepoints to a CIFS share with a stored or given credential.
 */
@Data
@Accessors(chain = true)
public class ExportToCifsRequestDto {

    private List<ExportSourceDto> exportSources;
    private FORMAT format;
    private String path;
    private CredentialDto credential;

    public enum FORMAT {
        VMDK
    }
}
