/*
 * Describes one savepoint on one tape cartridge for listings, reusing the protection, backup type
 * and encryption enums of the general savepoint DTO; id and spId are separate Long values.
 */
package com.company.product.api.services.tape.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.SavepointDto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A savepoint on tape: one part of it on one cartridge.
 */
@Data
@Accessors(chain = true)
public class TapeSavepointDto {

    private Long id;

    private Long spId;

    private String name;

    private long size;

    private DateTime date;

    private DateTime expirationDate;

    private SavepointDto.PROTECTED_POLICY protectedPolicy;

    private ApiConstants.BACKUP_TYPE type;

    /**
     * A wrapper Boolean, so Lombok generates getLast, while the primitive flags below get
     * is-getters such as isPartial and isCorrupted.
     */
    private Boolean last;

    private boolean partial;

    private boolean fullySp;

    private Long boId;

    private String boVid;

    private ApiConstants.HvType hvType;

    private ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType;

    private Long tapeCartridgeId;

    private String tapeName;

    private boolean corrupted;

    private boolean inaccessible;

    private boolean unsuitableBlockSize;

    private SavepointDto.ENCRYPTION_STATE encryptionState;

    private SavepointDto.ENCRYPTION_PASSWORD_STATE passwordState;

    private boolean canProvidePassword;
}
