/*
 * Holds one user's second-factor settings as a JPA entity. Field access means Hibernate reads and
 * writes the fields directly rather than through the setters. The secret, the pairing code and the
 * backup codes are mapped through the EncryptedString Hibernate type, while the other columns are
 * stored as they are. The setters return the entity so changes can be chained, and
 * isTwoFaConfigured combines two fields to tell a paired authenticator from settings that are only
 * partly filled in.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.constants.CommonConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The second sign-in factor of a user: whether it is on, the authenticator's secret and pairing
 * code, the unused backup codes (comma separated) and the state of the mail address that codes may
 * be sent to.
 */
@Entity
@Table(name = CommonConstants.TABLE_USER_TWO_FA_INFO)
@Access(AccessType.FIELD)
public class TwoFaInfo {

    public enum TWO_FA_EMAIL_STATUS {
        UN_VERIFIED,
        VERIFIED
    }

    /**
     * Also stored by ordinal for the same reason, so the constant's position is what the database
     * keeps.
     */
    public enum TWO_FA_METHOD_TYPE {
        GOOGLE_AUTHENTICATION
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    /**
     * Starts as false so a new row meets the not-null column; a null passed to setEnabled would
     * break that rule when the row is written.
     */
    @Basic
    @Column(name = "enabled", nullable = false)
    private Boolean enabled = false;

    @Basic
    @Column(name = "secretKey")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretKey;

    /**
     * The column is declared VARCHAR(4096), so the stored form of the value must fit within that
     * length.
     */
    @Basic
    @Column(name = "qrCode", columnDefinition = "VARCHAR(4096)")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String qrCode;

    /**
     * Same 4096-character column limit as qrCode, and it applies to the whole comma-separated list
     * as stored.
     */
    @Basic
    @Column(name = "backupCodes", columnDefinition = "VARCHAR(4096)")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String backupCodes;

    @Basic
    @Column(name = "emailStatus")
    private TWO_FA_EMAIL_STATUS emailStatus;

    @Basic
    @Column(name = "methodType")
    private TWO_FA_METHOD_TYPE methodType;

    public Long getId() {
        return id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns the same Boolean as getEnabled, not a primitive, so it can only be null if
     * setEnabled was given null.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public TwoFaInfo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public TwoFaInfo setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public String getQrCode() {
        return qrCode;
    }

    public TwoFaInfo setQrCode(String qrCode) {
        this.qrCode = qrCode;
        return this;
    }

    public String getBackupCodes() {
        return backupCodes;
    }

    public TwoFaInfo setBackupCodes(String backupCodes) {
        this.backupCodes = backupCodes;
        return this;
    }

    public TWO_FA_EMAIL_STATUS getEmailStatus() {
        return emailStatus;
    }

    public TwoFaInfo setEmailStatus(TWO_FA_EMAIL_STATUS emailStatus) {
        this.emailStatus = emailStatus;
        return this;
    }

    public TWO_FA_METHOD_TYPE getMethodType() {
        return methodType;
    }

    public TwoFaInfo setMethodType(TWO_FA_METHOD_TYPE methodType) {
        this.methodType = methodType;
        return this;
    }

    /**
     * Whether an authenticator has been paired: the secret is there and the pairing was confirmed
     * with a method.
     */
    public boolean isTwoFaConfigured() {
        // Enabled plays no part in this check: a secret saved while methodType is still null gives
        // false, and so does a method with no secret.
        return secretKey != null && methodType != null;
    }
}
