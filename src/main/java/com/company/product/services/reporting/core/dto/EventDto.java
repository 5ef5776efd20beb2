/*
 * Holds one event as four strings and a Boolean flag; Lombok adds getters and chained setters that
 * return this.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class EventDto {

    /**
     * As the only constructor, it makes every instance start with all five values, any of which
     * may be null.
     */
    public EventDto(String title,
                    String description,
                    String added,
                    Boolean isAlarm,
                    String scheduleName) {
        this.title = title;
        this.description = description;
        this.added = added;
        this.isAlarm = isAlarm;
        this.scheduleName = scheduleName;
    }

    private String title;
    private String description;
    private String added;
    /**
     * This is a Boolean wrapper rather than a primitive, so Lombok names the getter getIsAlarm()
     * and it can return null.
     */
    private Boolean isAlarm;
    private String scheduleName;
}
