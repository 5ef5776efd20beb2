/*
 * Two primitive flags, false on a new instance; chained setters return this, so both can be set in
 * one expression.
 */
package com.company.product.api.services.activity.dto.recovery;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How a team is recovered: whether its member permissions and its settings are restored too.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Office365TeamsRecoveryParameters {

    private boolean restoreTeamMemberPermissions;
    private boolean restoreTeamSettings;
}
