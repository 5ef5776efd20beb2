/*
 * Carries the mail fields, the selected items and the packing options for
 * ItemRecoveryManagement.forward.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Mails the selected items of a recovery session, as they are or packed.
 */
@Data
@Accessors(chain = true)
public class ForwardRequest {

    private String sessionUuid;

    private String to;

    private String cc;

    private String subject;

    private String body;

    private List<String> names;

    private List<String> paths;

    private List<FileRecoverPathObjects> pathObjects;

    /**
     * Offset of the client's time zone to UTC, in milliseconds.
     */
    private int clientTimeOffsetToUtc;

    private boolean pack;

    private Map<String, String> options;

    /**
     * Reuses DownloadRequest's ENCODING enum, so adding a constant there changes the choices here
     * too.
     */
    private DownloadRequest.ENCODING encoding;
}
