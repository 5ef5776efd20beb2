/*
 * Holds one Graph Channel together with a Team, the discovery item, the Graph service and a
 * timestamp, for discovering a single team channel. The Team here is the product's model class,
 * not the Graph Team used by DiscoverTeamRequest.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.Channel;

import org.joda.time.DateTime;

public class DiscoverTeamChannelRequest {
    private final Channel channel;
    private final Team team;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;

    /**
     * Stores each argument as given, without checks.
     */
    public DiscoverTeamChannelRequest(Channel channel, Team team, Office365DiscoveryItem di, ExchangeGraphService exchangeGraphService,
			DateTime timestamp) {
		// Explicit call to Object's constructor; it does nothing beyond what Java would do
		// implicitly.
		super();
		this.channel = channel;
		this.team = team;
		this.di = di;
		this.exchangeGraphService = exchangeGraphService;
		this.timestamp = timestamp;
	}
	
    public Channel getChannel() {
		return channel;
	}

	public Team getTeam() {
		return team;
	}

	public Office365DiscoveryItem getDi() {
		return di;
	}

	public ExchangeGraphService getExchangeGraphService() {
		return exchangeGraphService;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}

}
