/*
 * Selects items of a session by paths or path objects, and sets the file name, output type,
 * packing, options and name encoding.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Downloads the selected items of a recovery session, as they are or packed.
 */
@Data
@Accessors(chain = true)
public class DownloadRequest {

    /**
     * Encoding of the names in a packed download.
     */
    public enum ENCODING {
        DEFAULT,
        UTF8
    }

    public enum OUTPUT_TYPE {
        FILE_RAW,
        FILE_ZIP
    }

    private String sessionUuid;

    private List<String> paths;

    private List<FileRecoverPathObjects> pathObjects;

    private String fileName;

    /**
     * Offset of the client's time zone to UTC, in milliseconds.
     */
    private Integer clientTimeOffsetToUtc;

    /**
     * pack is primitive and false unless set.
     */
    private boolean pack;

    private OUTPUT_TYPE outputType;

    private Map<String, String> options;

    private ENCODING encoding;
}
