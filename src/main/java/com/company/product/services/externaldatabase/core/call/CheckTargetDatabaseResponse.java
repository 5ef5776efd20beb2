package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lombok drops the "is" prefix of boolean fields, so the accessors are isExisting(), setExisting()
 * and so on.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class CheckTargetDatabaseResponse {

    /** this database already exists */
    private boolean isExisting;

    /** this database is likely empty */
    private boolean isEmpty;

    /** this database is existing and compatible with current product version */
    private boolean isCompatible;

    /** can update credentials of this database with new ones */
    private boolean isUpdateCredentials;
}
