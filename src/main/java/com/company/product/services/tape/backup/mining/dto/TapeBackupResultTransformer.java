/*
 * Mutable bean for one tape backup result, whose Lombok-generated setters return the instance so
 * calls can be chained, with equality and hashing over every field.
 */
package com.company.product.services.tape.backup.mining.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Setter
@Getter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class TapeBackupResultTransformer {
    private Long id;
    private String name;
    private CommonConstants.HvType hvType;
    private BackupObject.SOURCE_TYPE sourceType;
    /**
     * Primitive counts default to zero when unset, while id and the object fields default to null.
     */
    private long tapeCartridgeCount;
    private String locationName;
    private long savepointCount;
    private DateTime lastSavepoint;

}
