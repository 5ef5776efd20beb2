/*
 * Describes the result of connecting to an MSP, with an optional certificate. The static factories
 * set only the result, which relies on the inherited setResult returning the response itself.
 * Equality, hash code and text form include the parent's fields.
 */
package com.company.product.api.services.msp.dto;

import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Result of connecting a standalone instance to its MSP, with the MSP's certificate when it was
 * asked for.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MspConnectResponse extends AbstractConnectionResponse<MspConnectResponse> {

    /**
     * Stays null in every response the factories build; it must be set afterwards.
     */
    private SSLCertificateDto certificateDto;

    public static MspConnectResponse ok() {
        return new MspConnectResponse().setResult(RESULT.OK);
    }

    /**
     * Result for a connection that timed out; nothing else is set.
     */
    public static MspConnectResponse connectTimeout() {
        return new MspConnectResponse().setResult(RESULT.CONNECTION_TIME_OUT);
    }

    public static MspConnectResponse incompatibleProduct() {
        return new MspConnectResponse().setResult(RESULT.INCOMPATIBLE);
    }
}
