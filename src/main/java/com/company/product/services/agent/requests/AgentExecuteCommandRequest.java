/*
 * Bundles what a script run on a host needs: the target host, script path, output stream, stop
 * listener and timeout; Lombok adds chained accessors and a toString.
 */
package com.company.product.services.agent.requests;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Setter
@Getter
@Accessors(chain = true)
public class AgentExecuteCommandRequest {
    private HostInfo hostInfo;
    private String scriptPath;
    private OutputStream outputStream;
    private StopListener stopListener;
    private Integer timeout;
}
