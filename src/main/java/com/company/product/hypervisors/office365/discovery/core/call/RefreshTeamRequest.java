/*
 * Gathers what a team refresh needs: the team, a map of mailbox types keyed by user id, and an
 * optional stop listener, all set through chained Lombok setters.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.core.progress.StopListener;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one discovered team; a stop listener, when given, can stop it.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class RefreshTeamRequest {

    private Team team;
    /**
     * The mailbox type of each user of the discovery item, by user id; members without a user
     * mailbox are left out of the team's members.
     */
    private Map<String, String> mailboxTypeMap;
    /**
     * Null unless set, like the map; this class checks neither.
     */
    private StopListener stopListener;
}
