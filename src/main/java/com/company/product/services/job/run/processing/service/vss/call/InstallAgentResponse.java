/*
 * Result holder pairing a HostInfo with a FAILURE_REASON; Lombok generates getters, toString and a
 * two-argument constructor, and no setters.
 */
package com.company.product.services.job.run.processing.service.vss.call;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class InstallAgentResponse {
    private HostInfo hostInfo;
    private FAILURE_REASON failureReason;

    public enum FAILURE_REASON {
        NONE, VM_CREDENTIALS_MISSING, VM_IP_ADDRESS_MISSING
    }
}
