/*
 * Carries one listed event to the client as a Lombok bean whose setters return the instance, so a
 * mapper can build it in one chain. The boxed fields, such as id, progress, jobId and
 * jobExecutionId, may be left null. The primitive dismissible and dismissed flags read false
 * unless they are set.
 */
package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An event or alarm as it is listed, with the user who triggered it.
 */
@Data
@Accessors(chain = true)
public class EventDto {

    private Long id;
    private String name;
    private ApiConstants.EVENT_TYPE type;
    private ApiConstants.EVENT_SEVERITY severity;
    private ApiConstants.EVENT_SOURCE source;
    private Integer progress;
    private String title;
    private String text;
    private DateTime added;
    private DateTime updated;
    private boolean dismissible;
    private boolean dismissed;
    private Long jobId;
    private Long jobExecutionId;
    private String scheduleName;
    private EventUserInfoDto userInfo;
}
