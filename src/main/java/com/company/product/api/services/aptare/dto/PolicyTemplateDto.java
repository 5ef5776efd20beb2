/*
 * Lombok data class with chained setters; the template carries its schedules by name only.
 */
package com.company.product.api.services.aptare.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job as a policy template, with the names of its schedules.
 */
@Data
@Accessors(chain = true)
public class PolicyTemplateDto {

    private String templateId;
    private String name;
    private String type;
    /**
     * Holds schedule names rather than PolicyScheduleDto objects, and stays null until set.
     */
    private List<String> scheduleNameList;
}
