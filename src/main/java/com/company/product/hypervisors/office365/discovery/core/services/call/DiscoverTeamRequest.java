/*
 * Bundles a Graph Team with a mailbox-type map, type group, discovery item, Graph service and a
 * timestamp, for discovering one team. Fields are final and set once in the constructor, and the
 * getters return them unchanged.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.Team;

import java.util.Map;

import org.joda.time.DateTime;

public class DiscoverTeamRequest {

	/**
	 * Graph Team type, unlike the model Team held by DiscoverTeamChannelRequest.
	 */
	private final Team team;
	/**
	 * String-to-string map stored by reference, so later edits by the caller are visible through
	 * getMailboxTypeMap.
	 */
	private final Map<String, String> mailboxTypeMap;
	private final Office365TypeGroup typeGroup;
	private final Office365DiscoveryItem di;
	private final ExchangeGraphService exchangeGraphService;
	private final DateTime timestamp;

	/**
	 * The map is the second argument, before typeGroup; no argument is validated.
	 */
	public DiscoverTeamRequest(Team team, Map<String, String> mailboxTypeMap, Office365TypeGroup typeGroup,
			Office365DiscoveryItem di, ExchangeGraphService exchangeGraphService, DateTime timestamp) {
		this.team = team;
		this.mailboxTypeMap = mailboxTypeMap;
		this.typeGroup = typeGroup;
		this.di = di;
		this.exchangeGraphService = exchangeGraphService;
		this.timestamp = timestamp;
	}

	public Team getTeam() {
		return team;
	}

	public Map<String, String> getMailboxTypeMap() {
		return mailboxTypeMap;
	}

	public Office365TypeGroup getTypeGroup() {
		return typeGroup;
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
