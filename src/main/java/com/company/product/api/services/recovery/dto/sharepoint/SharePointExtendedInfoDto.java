/*
 * Holds one SharePoint item's details, with its fields as a string map and a flag for attachments.
 * The all-arguments constructor takes id, name, path, size, fields, type and attachments in that
 * order.
 */
package com.company.product.api.services.recovery.dto.sharepoint;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The details of a SharePoint item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class SharePointExtendedInfoDto extends OlrExtendedInfoDto {

    private String id;

    private String name;

    private String path;

    private long size;

    private Map<String, String> fields;

    private String type;

    private boolean attachments;
}
