/*
 * Refreshes one stored team against Microsoft Graph. It reattaches the team, opens a Graph-backed
 * service for it and checks that the team still exists. It then either re-runs team discovery
 * through TeamService or records a NOT_FOUND or INACCESSIBLE condition on the stored team. The
 * service is opened in try-with-resources, so it is closed on every exit from the inner block. Any
 * failure other than Office365DiscoveryServiceException reaches the caller wrapped in that type.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshTeamOperation")
public class RefreshTeamOperation extends AbstractOffice365DiscoveryOperation {

	@Autowired
	@Qualifier("AlerterDump")
	protected Alerter alerterDump;

	@Autowired
	private TeamService teamService;
	@Autowired
	private Office365TypeGroupService office365TypeGroupService;

	public void run(RefreshTeamRequest request) throws Office365DiscoveryServiceException {
		try {
			// The reattached copy supplies the guid, the discovery item and the service connection
			// used below.
			Team localTeam = gr.reattach(request.getTeam());

			LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
					GlobalSettingsService.isDebugMode());

			// Stays null unless the team exists and getTeamById succeeds, and it is only read in
			// the NORMAL branch, so discovery never receives null.
			com.microsoft.graph.models.Team team = null;

			try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, localTeam, loggerInfo);) {

				Hierarchical.CONDITION condition;
				// check team exists
				if (exchangeGraphService.isTeamExist(localTeam.getGuid())) {
					// If the fetch fails after the existence check passed, the team is marked
					// INACCESSIBLE and the method returns normally without throwing, unlike a
					// failure during discovery below.
					try {
						team = exchangeGraphService.getTeamById(localTeam.getGuid());
						condition = Hierarchical.CONDITION.NORMAL;
					} catch (Throwable t) {
						// markAs reattaches the entity itself inside the write block, so the
						// request's own instance can be passed here.
						markAs(request.getTeam(), Hierarchical.CONDITION.INACCESSIBLE);
						return;
					}
				} else {
					condition = Hierarchical.CONDITION.NOT_FOUND;
				}

				// refresh team's data
				if (condition == Hierarchical.CONDITION.NORMAL) {
					try {
						// A single timestamp is captured here and handed to the discovery request.
						DateTime timestamp = DatetimeUtils.getCurrentDatetime();
						Office365DiscoveryItem di = gr.reattach(localTeam.getDiscoveryItem());

						// The team's type group of kind TEAM, under the same discovery item, goes
						// into the request together with the mailbox type map.
						Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di,
								Office365TypeGroup.TYPE.TEAM);

						DiscoverTeamRequest teamRequest = new DiscoverTeamRequest(team, request.getMailboxTypeMap(),
								typeGroup, di, exchangeGraphService, timestamp);
						teamService.discover(teamRequest);

					} catch (Throwable t) {
						// The team is marked first and the wrapped error is then rethrown, so the
						// caller still sees the failure.
						markAs(request.getTeam(), Hierarchical.CONDITION.INACCESSIBLE);
						throw new Office365DiscoveryServiceException(t);
					}
				} else {
					// Only NOT_FOUND can reach this branch, because a failed fetch has already
					// returned.
					markAs(localTeam, condition);
				}
			}
		} catch (Office365DiscoveryServiceException t) {
			// Rethrown as it is so that it is not wrapped a second time by the catch below.
			throw t;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Reattaches and updates inside gr.write, so the condition and the updated time are written
	 * together with the current time. Any failure of the write surfaces as Exception.
	 */
	private void markAs(Team team, Hierarchical.CONDITION condition) throws Exception {
		gr.write(() -> {
			Team teamLocal = gr.reattach(team);
			teamLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}
}
