/*
 * Payload holder: enable is a String, not a boolean, port is a primitive int that defaults to 0,
 * and userId is a boxed Long that may be null.
 */
package com.company.product.api.services.directconnect.active.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What the installer of an active direct connect is prepared with: whether it is on, where it
 * connects, its application password and the user who asks.
 */
@Data
@Accessors(chain = true)
public class ActiveDirectConnectPayloadRequestDto {

    private String enable;
    private String ipAddress;
    private int port;
    private String activeDcAppPassword;
    private Long userId;
}
