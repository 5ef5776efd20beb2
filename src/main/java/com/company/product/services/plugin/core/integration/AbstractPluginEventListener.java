/*
 * Bridges plugin notifications to the event integration. create builds a holder through the
 * integration, post sends it with the listener's source and job info, and dismiss withdraws it.
 * Subclasses supply the EventParameters, which each of the three calls fetches afresh. An optional
 * JobEventRestriction in those parameters can suppress posting or dismissal. The account, alerter
 * and default source given at construction go into every request.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.Objects;

public abstract class AbstractPluginEventListener implements PluginEventListener {

    protected PluginEventIntegration integration;
    protected EventConstants.SOURCE defaultSource;
    protected Alerter alerter;
    protected AccountInfo accountInfo;

    /**
     * Read once from the alerter in the constructor and reused for every post.
     */
    protected EventJobInfo parentJobInfo;

    public AbstractPluginEventListener(EventConstants.SOURCE defaultSource,
                                       PluginEventIntegration integration,
                                       Alerter alerter,
                                       AccountInfo accountInfo) {
        this.defaultSource = defaultSource;
        this.integration = integration;
        this.alerter = alerter;
        this.accountInfo = accountInfo;

        // The alerter must be non-null, since its job info is read here.
        this.parentJobInfo = alerter.getJobInfo();
    }


    @Override
    public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {

        EventParameters eventParameters = getEventParameters();

        // Passes this listener in the request, and PluginEventHolderImpl calls its listener's post
        // and dismiss, so a holder built with it routes back here.
        CreateEventRequest request = new CreateEventRequest()
                .setAccountInfo(accountInfo)
                .setId(id)
                .setHints(hints)
                .setException(exception)
                .setPluginEventListener(this)
                .setEventParameters(eventParameters)
                .setAlerter(alerter)
                ;
        return integration.createEvent(request);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
        // Same as the full create, with no exception attached.
        return create(id, null, hints);
    }

    @Override
    public void post(PluginEventHolder holder) {

        EventParameters eventParameters = getEventParameters();

        JobEventRestriction jer = eventParameters.getJobEventRestriction();
        // limitReached is checked with the holder's id, and once it reports true the post is
        // silently dropped, with no error raised.
        if (Objects.nonNull(jer) && jer.limitReached(holder.getId())) {
            // skip, reached limits for type of error for the current Job
            return;
        }

        PostEventRequest request = new PostEventRequest().setAccountInfo(accountInfo).setAlerter(alerter)
                .setHolder(holder)
                .setSource(defaultSource)
                .setJobInfo(parentJobInfo)
                .setEventParameters(eventParameters)
                ;
        integration.post(request);
    }

    @Override
    public void dismiss(PluginEventHolder holder) {

        EventParameters eventParameters = getEventParameters();

        JobEventRestriction jer = eventParameters.getJobEventRestriction();
        if (Objects.nonNull(jer)) {
            // events under a job restriction are not dismissed
            return;
        }
        DismissEventRequest request = new DismissEventRequest().setAccountInfo(accountInfo).setAlerter(alerter)
                .setHolder(holder);
        integration.dismiss(request);
    }

    /**
     * Called anew by create, post and dismiss, so it must return non-null parameters each time.
     * The default getJobEventRestriction of null disables both the post limit and the dismiss
     * skip.
     */
    protected abstract EventParameters getEventParameters();

}
