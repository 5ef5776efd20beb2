/*
 * Besides the session id and activity type, records how the recovery runs through four nested
 * enums: to the original place, a custom target or an export; overwriting, skipping or renaming
 * existing items; the export location; and PST or MSG format. Target database and mailbox fields,
 * paths and selected item names complete it.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored Exchange recovery, bound to the agent session opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ExchangeRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private RecoveryType recoveryType;
    private OverwriteBehaviour overwriteBehaviour;
    private ExportLocation exportLocation;
    private ExportType exportType;
    private List<String> paths;
    private String exportPath;
    private String localPath;
    private String targetDatabase;
    private String targetMailbox;
    private String mailboxName;
    private List<String> selectedItemNames;

    /**
     * Each enum is public and nested, so other code names it as
     * ExchangeRecoveryRequestResultDto.RecoveryType and so on.
     */
    public enum RecoveryType {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum OverwriteBehaviour {
        OVERWRITE,
        SKIP,
        RENAME
    }

    public enum ExportLocation {
        CIFS,
        NFS,
        LOCAL
    }

    public enum ExportType {
        PST,
        MSG
    }
}
