/*
 * Names the scan server by both id and name and carries a CreateAgentRequest for the machine. A
 * requestUuid field also appears in the response type.
 */
package com.company.product.api.services.scanserver.dto;

import com.company.product.api.services.recovery.call.CreateAgentRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Tests whether the antivirus of a machine can be used by a scan server.
 */
@Data
@Accessors(chain = true)
public class TestAntivirusAvailableRequestDto {

    private Long scanServerId;

    private String scanServerName;

    private CreateAgentRequest createAgentRequest;

    private String requestUuid;
}
