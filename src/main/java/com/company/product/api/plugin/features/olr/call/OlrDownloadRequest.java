/*
 * Describes a download of application items. The stream, paths, progress listener, output type,
 * comment and request id go to DownloadRequest unchanged; this class adds only the text encoding
 * and the option list. Both can be replaced later with chained setters.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Downloads application items, written in the given encoding with the application's download
 * options.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OlrDownloadRequest extends DownloadRequest {

    private ENCODING encoding;
    /**
     * The wildcard lets a caller pass a list of one concrete DownloadOption implementation without
     * first copying it into a List<DownloadOption>.
     */
    private List<? extends DownloadOption> options;

    public OlrDownloadRequest(OutputStream stream, String[] paths, DownloadProgressListener listener, OUTPUT_TYPE outputType,
                              String comment, ENCODING encoding, List<? extends DownloadOption> options, String requestId) {
        super(stream, paths, listener, outputType, comment, requestId);
        this.encoding = encoding;
        this.options = options;
    }

    public enum ENCODING {DEFAULT, UTF8}

    /**
     * An application-specific option of a download, such as the file format of exported items.
     */
    public interface DownloadOption {
    }
}
