/*
 * Lombok generates chained getters and setters for every field. The caller supplies the output
 * stream the items are written to, and pack selects one archive over separate items.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * Downloads recovered items of a session into the given stream, packed into one archive or as they are.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ItemDownloadRequest {

    public enum ENCODING {
        DEFAULT,
        UTF8
    }

    private String uuid;
    private List<String> paths;
    private List<String> originPaths;
    private List<FileRecoverPathObjects> pathObjects;
    private boolean pack;
    private OutputStream stream;
    private DateTimeZone clientTimeZone;
    private Map<String, String> options;
    private ENCODING encoding;
    private String hostname;

    /**
     * An alias of the Lombok-generated getUuid, for callers that expect the session-id name the
     * other requests use.
     */
    public String getSessionUuid() {
        return uuid;
    }
}
