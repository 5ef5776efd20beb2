/*
 * Recovery call for Microsoft 365 items that extends the generic session recovery request with
 * tenant sign-in details and team options. The constructor passes the session, items, target and
 * account to the parent and keeps the application registration values in this class. toString
 * includes the parent's fields but leaves out the client secret, the certificate bytes and the
 * certificate password, so they never show up in its text.
 */
package com.company.product.api.plugin.features.olr.office365.call;

import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers Microsoft 365 items, to their original place or into another mailbox, drive or site
 * (the target), signing in to the tenant as the given application and account.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"clientSecret", "certificate", "certificatePassword"})
@Accessors(chain = true)
public class Office365OlrRecoveryRequest extends SessionRecoveryRequest {

    private String clientId;
    private String tenantId;
    private String clientSecret;
    private byte[] certificate;
    private String certificatePassword;
    private Office365TeamsRecoveryParameters teamsRecoveryParameters;

    public Office365OlrRecoveryRequest(String sessionUuid, RecoveryType recoveryType, OverwriteBehaviour overwriteBehaviour,
                                       List<String> items, String target, String clientId, String tenantId, String clientSecret,
                                       String username, String password, byte[] certificate, String certificatePassword,
                                       Office365TeamsRecoveryParameters teamsRecoveryParameters) {
        // Passes null for the parent's sixth argument, so this constructor never sets it. The
        // username and password are kept by the parent, not by fields of this class.
        super(sessionUuid, recoveryType, overwriteBehaviour, items, target, null, username, password);
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
        this.teamsRecoveryParameters = teamsRecoveryParameters;
    }
}
