/*
 * Lombok generates chained accessors, and extending AsyncSupportedRequest gives the forward the
 * same asynchronous flag as the other requests. The encoding reuses the ENCODING enum of
 * ItemDownloadRequest, so a forward offers the same encoding choices as a download.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * Sends recovered items of a session by mail.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ItemForwardRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> names;
    private List<String> paths;
    private List<String> originPaths;
    private List<FileRecoverPathObjects> pathObjects;
    private boolean pack;
    private DateTimeZone clientTimeZone;
    private Map<String, String> options;
    private ItemDownloadRequest.ENCODING encoding;
    private String resultingFilename;
}
