/*
 * A mutable description with Lombok getters and chained setters; the constructor sets name and id,
 * and vid is set only through its setter.
 */
package com.company.product.services.transporter.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a load request is for, as the logs and the waiting alarms name it: a title and the id (and
 * vid) of the item it works on.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RequestDescription {

    private String name;
    private Long id;
    private String vid;

    public RequestDescription(String name, Long id) {
        this.name = name;
        this.id = id;
    }

    /**
     * The id of the item the request works on.
     */
    public Long getIdentifier() {
        // Returns the same id as the Lombok getId().
        return id;
    }

    @Override
    public String toString() {
        // Leaves out vid: name "Backup" with id 12 prints "Backup (12)", and a null name prints
        // "null (12)".
        return name + " (" + id + ")";
    }
}
