package com.company.product.services.notification.message.email.call;

import lombok.Generated;

public class SendTestEmailResponse {
    private boolean success;
    private REASON errorText;

    public SendTestEmailResponse() {
        success = true;
    }

    public SendTestEmailResponse(REASON errorText) {
        this.success = false;
        this.errorText = errorText;
    }

    @Generated
    public boolean isSuccess() {
        return this.success;
    }

    @Generated
    public REASON getErrorText() {
        return this.errorText;
    }

    @Generated
    public SendTestEmailResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Generated
    public SendTestEmailResponse setErrorText(REASON errorText) {
        this.errorText = errorText;
        return this;
    }

    public static enum REASON {
        SERVER_PORT_INCORRECT,
        CREDENTIAL_INCORRECT,
        OTHER
    }
}
