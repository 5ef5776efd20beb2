/*
 * Maps stored Event entities to API EventDto objects and turns a user id into the user info shown
 * with events. The event mapping is a copy with conversions: enums go through DtoHelperService,
 * the source ordinal is looked up by position, and the title and description pass through
 * EventRenderingUtils. The user lookup wraps every failure in AuthenticationManagementException.
 */
package com.company.product.services.event.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.util.EventRenderingUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns stored events into the DTOs of the API. Their title and text are rendered for a page.
 */
@Service
public class EventDtoHelperService {

    @Autowired
    private GenericResolver gr;

    public EventDto toDto(Event event, @N EventUserInfoDto userInfo, @N String scheduleName) {
        // values() returns a new array on each call, so it is fetched once and used both for the
        // bounds check and for the lookup.
        ApiConstants.EVENT_SOURCE[] sources = ApiConstants.EVENT_SOURCE.values();
        Integer source = event.getSource();
        // The source is an ordinal into EVENT_SOURCE by position: 2 gives the third constant,
        // while null, negative or out-of-range values give DEFAULT, so an ordinal the API does not
        // know never throws. Boolean.TRUE.equals turns a null flag into false. userInfo and
        // scheduleName may be null and are set as given.
        return new EventDto()
                .setId(event.getId())
                .setName(event.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, event.getType()))
                .setSeverity(DtoHelperService.convertTo(ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                .setSource(source != null && source >= 0 && source < sources.length ? sources[source] : ApiConstants.EVENT_SOURCE.DEFAULT)
                .setProgress(event.getProgress())
                .setTitle(EventRenderingUtils.renderEventText(event.getTitle(), event, true))
                .setText(EventRenderingUtils.renderEventText(event.getDescription(), event, true))
                .setAdded(event.getAdded())
                .setUpdated(event.getUpdated())
                .setDismissible(Boolean.TRUE.equals(event.getDismissible()))
                .setDismissed(Boolean.TRUE.equals(event.getDismissed()))
                .setJobId(event.getJobId())
                .setJobExecutionId(event.getJobExecutionId())
                .setScheduleName(scheduleName)
                .setUserInfo(userInfo);
    }

    /**
     * The user that triggered events; only the id when the user no longer exists.
     */
    public EventUserInfoDto toDto(final Long userId) throws AuthenticationManagementException {
        try {
            // Any exception raised by the lookup inside this block is caught below.
            User user = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.get(User.class, userId);
                }
            });
            // A missing user still gives a DTO, holding the id and a null name, instead of an
            // error.
            return new EventUserInfoDto().setId(userId).setName(user == null ? null : user.getName());
        } catch (Exception e) {
            // Wraps every failure, checked or not, so callers see a single exception type.
            throw new AuthenticationManagementException(e);
        }
    }
}
