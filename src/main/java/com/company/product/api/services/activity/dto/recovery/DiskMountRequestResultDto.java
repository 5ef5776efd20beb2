/*
 * Keeps the agent and disk mount session ids, the chosen disks and the malware detection settings;
 * equals, hashCode and toString include the parent's part.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored disk mount, bound to the agent and disk mount sessions opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class DiskMountRequestResultDto extends AbstractActivityDetailDto {

    private String agentSession;
    private String diskMountSession;
    /**
     * An array, so Lombok's equals and hashCode compare its contents rather than its identity.
     */
    private String[] selectedDisks;
    private MalwareDetectionDto malwareDetectionDto;
}
