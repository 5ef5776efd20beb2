/*
 * The second subclass of the connection response, typed to itself so that inherited setters and
 * Lombok setters chain together.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import com.company.product.api.services.multitenancy.dto.MspDetails;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The MSP's details and its certificate (PEM bytes), sent to a standalone instance that connects.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GetMspInfoResponse extends AbstractConnectionResponse<GetMspInfoResponse> {

    private MspDetails mspInfo;

    /**
     * Lombok's equality on an array field compares contents with Arrays.equals, not identity.
     */
    private byte[] certificate;
}
