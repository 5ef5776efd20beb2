/*
 * Remote API facade for live chat, run as the master tenant: one call reports whether live chat is
 * switched on, the other posts an info event with SUPPORT source when a session starts. Both read
 * the same system.live.chat.enable setting with false as default, and each needs its own
 * permission.
 */
package com.company.product.services.util.livechat.facade;

import com.company.product.api.services.util.livechat.LiveChatManagement;
import com.company.product.api.services.util.livechat.LiveChatManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.livechat.core.event.LiveChatSessionStartedEvent;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(LiveChatManagement.class)
public class LiveChatFacade implements LiveChatManagement {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @RunAsMasterTenant
    @Secured({"PERMISSION_VIEW_LIVE_CHAT_CONFIGURATION"})
    public boolean isEnabledForMasterTenant() throws LiveChatManagementException {
        // Any Throwable, Errors included, is wrapped so remote callers only ever see
        // LiveChatManagementException.
        try {
            return settingsService.getBooleanValue("system.live.chat.enable", Boolean.FALSE);
        } catch (Throwable t) {
            throw new LiveChatManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @RunAsMasterTenant
    @Secured({"PERMISSION_SHOW_LIVE_CHAT"})
    public void liveChatSessionStarted() {

        // Unlike isEnabledForMasterTenant, a failure reading the setting is not wrapped here and
        // reaches the caller as an unchecked exception.
        boolean enabled = settingsService.getBooleanValue("system.live.chat.enable", Boolean.FALSE);
        // When live chat is off the call does nothing; the Event returned by eventInfo is ignored
        // either way.
        if (enabled) {
            alerter.eventInfo(EventConstants.SOURCE.SUPPORT, new LiveChatSessionStartedEvent());
        }
    }
}
