/*
 * Keeps stored TeamChannel records in line with channels read from Microsoft Graph. discover takes
 * a Graph Channel together with its Team and discovery item. It skips channels that have no id,
 * channels that are not standard and channels with more than one stored match. Otherwise it
 * updates the matching TeamChannel or creates one, copies the Graph fields onto it and saves it.
 * The other methods read, delete or re-flag the channels of a team, and every public method turns
 * any Throwable into Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamChannelRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelMembershipType;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TeamChannelService {

    /**
     * Two alerters are injected by qualifier: this one gets the start, warning and end messages of
     * discovery, and alerterDump gets only the full object dumps written in debug mode.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    /**
     * Get ordered team channels
     * 
     * @param team
     * @throws Office365DiscoveryServiceException
     */
    public List<TeamChannel> getByTeam(Team team) throws Office365DiscoveryServiceException {
        try {
            // Selects the channels whose team attribute is the given team, sorted per
            // Restriction.NAME_ASC_CI.
            return gr.getMultipleByAttribute(TeamChannel.class, Restriction.NAME_ASC_CI, new Object[]{"team", team});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Remove team channels
     * 
     * @param team
     * @throws Office365DiscoveryServiceException
     */
    public void removeByTeam(Team team) throws Office365DiscoveryServiceException {
        try {
            // Deletes by the team attribute alone and passes no restriction.
            gr.removeByAttribute(TeamChannel.class, null, new Object[]{"team", team});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Remove items by list of teams
     * 
     * @param teams
     * @throws Office365DiscoveryServiceException
     */
    public void removeByTeams(List<Team> teams) throws Office365DiscoveryServiceException {
        try {
            // The whole list goes in as one attribute value, unlike removeByTeam, which passes a
            // single Team.
            gr.removeByAttribute(TeamChannel.class, null, new Object[]{"team", teams});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Modify team channel condition
     * 
     * @param channel
     * @param condition
     * @throws Office365DiscoveryServiceException
     */
    public void setCondition(TeamChannel channel, Hierarchical.CONDITION condition)
            throws Office365DiscoveryServiceException {
        try {
            // The condition is set on the passed object before saving, so the caller's instance
            // keeps the new condition even if save throws.
            channel.setCondition(condition);
            gr.save(channel);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Discover, create or update and persist the TeamChannel for the Channel of
     * the Team
     * 
     * @param request
     * @throws Office365DiscoveryServiceException
     */
    public TeamChannel discover(DiscoverTeamChannelRequest request) throws Office365DiscoveryServiceException {
        try {
            Office365DiscoveryItem di = request.getDi();
            Channel channel = request.getChannel();
            Team team = request.getTeam();
            // displayName is read before the id check so that the start and warning messages can
            // name the channel even when it has no id.
            String displayName = channel.displayName;

            alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{di}),
                    "office365.services.discovery.item.start",
                    new Object[]{displayName, Office365Utils.getClassName(channel)});

            // The reflective dump of the whole Graph object is built only in debug mode.
            if (GlobalSettingsService.isDebugMode()) {
                alerterDump.l7info(
                        Options.prefixedBy(new Identifiable[]{di}),
                        "office365.services.discovery.item.start.dump",
                        new Object[]{Office365Utils.getClassName(channel),
                                ReflectionToStringBuilder.toString(channel, ToStringRecursiveStyle.getInstance())});
            }

            // A missing or empty Graph id leaves nothing to store under guid, so the channel is
            // skipped and null is returned; callers must handle null.
            if (channel.id == null || channel.id.isEmpty()) {
                // No ID found
                alerter.l7warn("office365.services.discovery.item.no.id",
                        new Object[]{displayName, Office365Utils.getClassName(channel)});
                return null;
            }

            // Only STANDARD channels are kept, and a null membershipType also fails this check, so
            // the later name() call only ever sees STANDARD.
            if (channel.membershipType != ChannelMembershipType.STANDARD) {
                // Not standard - excluded
                alerter.l7warn("office365.services.discovery.team.channel.type.invalid", new Object[]{displayName});
                return null;
            }

            // Matches on team and guid together, so the same Graph channel id under another team
            // is a separate record.
            List<TeamChannel> candidates = gr.getMultipleByAttribute(
                    TeamChannel.class,
                    null,
                    new Object[]{"team", team, "guid", channel.id});
            // Two or more matches are ambiguous, so none of them is updated and null is returned.
            if (candidates.size() > 1) {
                // Instance with the same GUID already exits
                alerter.l7warn(
                        "office365.services.discovery.item.duplicates",
                        new Object[]{Office365Utils.getPluralClassName(channel), channel.id});
                return null;
            }

            TeamChannel localChannel = candidates.size() == 1 ? candidates.get(0) : new TeamChannel();

            // A record with no id has not been saved yet; guid, team and the added timestamp are
            // set only then, so an existing record keeps its original added time.
            if (localChannel.getId() == null) {
                // New instance
                localChannel.setGuid(channel.id).setTeam(team).setAdded(request.getTimestamp());
            }

            // Every channel that reaches this point is marked NORMAL, which replaces any condition
            // set earlier through setCondition.
            Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
            localChannel.setCondition(condition);
            localChannel.setName(channel.displayName)
                    .setWebUrl(channel.webUrl)
                    .setEmail(channel.email)
                    .setDescription(channel.description)
                    .setMembershipType(channel.membershipType.name())
                    .setIsFavoriteByDefault(channel.isFavoriteByDefault)
                    .setUpdated(request.getTimestamp());

            // Save and the end message run in order inside the write callback, so the end message
            // is logged only after save returned without throwing.
            gr.write(() -> {
                gr.save(localChannel);

                alerter.l7info(
                        Options.prefixedBy(new Identifiable[]{di}),
                        "office365.services.discovery.item.end",
                        new Object[]{displayName, Office365Utils.getClassName(channel), localChannel.toString()});
            });

            return localChannel;

        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

}
