/*
 * Lombok bean with chained setters that carries the session, backup, recovery point and disk
 * mapping. It names its map disksMapping and carries no host, address or password.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts the recovery of a session: the backup, its recovery point and the mapping of source disk
 * vids to target device names.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartRecoverRequest {

    private String sessionUuid;
    private String backupObjectVid;
    private String savepointVid;
    private Map<String, String> disksMapping;
}
