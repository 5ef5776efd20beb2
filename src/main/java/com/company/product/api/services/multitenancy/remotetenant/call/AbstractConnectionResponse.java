/*
 * Serves as the base for the MSP connection replies: it stores one RESULT and a reason, and
 * classifies the result. The self-typed parameter lets setResult and setReason cast this to the
 * subclass. A chain such as new GetMspInfoResponse().setResult(RESULT.OK).setMspInfo(details)
 * therefore keeps the subclass setters in reach. Subclasses use callSuper, so their equality and
 * toString include these two fields.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Result of a connection between a standalone instance and its MSP. The setters return the
 * concrete response, so calls can be chained.
 *
 * @param <T> the concrete response
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class AbstractConnectionResponse<T extends AbstractConnectionResponse<T>> {

    /**
     * Holds every result of the user authentication on the MSP side under the same name, and the
     * results of the connection itself.
     */
    public enum RESULT {
        OK,
        SUCCESS_AUTHORIZATION,
        SUCCESS_CHECK_AUTHORIZATION,
        SUCCESS_GET_CERTIFICATE,
        CERTIFICATE_NOT_FOUND,
        INVALID_CREDENTIAL,
        CREDENTIAL_NOT_EXIST,
        TENANT_DISABLED,
        TENANT_USED,
        TENANT_DELETED,
        INCOMPATIBLE,
        /**
         * Reported by the authentication on the MSP side.
         */
        CONNECTION_TIMEOUT,
        /**
         * Reported when the MSP can't be reached.
         */
        CONNECTION_TIME_OUT,
        CONNECTION_REFUSED,
        OTHERS
    }

    private RESULT result;

    private String reason;

    /**
     * The unchecked cast holds only when T is the subclass itself, as both subclasses here declare
     * it.
     */
    @SuppressWarnings("unchecked")
    public T setResult(RESULT result) {
        this.result = result;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setReason(String reason) {
        this.reason = reason;
        return (T) this;
    }

    /**
     * True when the user was authenticated, or the connection step that followed succeeded.
     */
    public boolean isOK() {
        // A null result, or any failure value such as TENANT_DISABLED, gives false; only four
        // values count as success.
        return RESULT.OK == result
                || RESULT.SUCCESS_AUTHORIZATION == result
                || RESULT.SUCCESS_CHECK_AUTHORIZATION == result
                || RESULT.SUCCESS_GET_CERTIFICATE == result;
    }

    public boolean isSuccessAuthorization() {
        return RESULT.SUCCESS_AUTHORIZATION == result;
    }

    /**
     * True only for SUCCESS_GET_CERTIFICATE, which makes it narrower than isOK.
     */
    public boolean isGetCertificateOK() {
        return RESULT.SUCCESS_GET_CERTIFICATE == result;
    }
}
