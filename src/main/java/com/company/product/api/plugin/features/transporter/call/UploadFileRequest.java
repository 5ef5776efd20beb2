/*
 * Carries one upload: the target host, the destination path, the content stream and the stop
 * listener of the running job.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Writes the content of the input stream to a file at the given path on a transporter or on the
 * agent reached through it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadFileRequest {

    /**
     * A separate type from ExecuteCommandRequest.TARGET with the same constants, so the two can't
     * be used in place of each other.
     */
    public enum TARGET {TRANSPORTER, AGENT}

    /**
     * There is no toString override, so printing the request shows only the Object default.
     */
    private TransporterHostInfo hostInfo;
    private String path;
    private InputStream inputStream;
    private JobStopListener stopListener;
    private TARGET target;

    /**
     * Uploads to the transporter itself; pass TARGET.AGENT to the longer constructor to reach the
     * agent.
     */
    public UploadFileRequest(TransporterHostInfo hostInfo, String path, InputStream inputStream, JobStopListener stopListener) {
        this(hostInfo, path, inputStream, stopListener, TARGET.TRANSPORTER);
    }

    public UploadFileRequest(TransporterHostInfo hostInfo, String path, InputStream inputStream, JobStopListener stopListener,
                             TARGET target) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.inputStream = inputStream;
        this.stopListener = stopListener;
        this.target = target;
    }
}
