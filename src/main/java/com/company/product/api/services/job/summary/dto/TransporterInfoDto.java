/*
 * Describes one transporter: identity, state, load figures, and which roles (source, target,
 * proxy) it plays for the jobs.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A transporter that jobs use, what for, and its load; an automatic choice has no vid.
 */
@Data
@Accessors(chain = true)
public class TransporterInfoDto {

    private String vid;
    private String name;
    /**
     * When true the transporter is chosen automatically and vid stays null.
     */
    private boolean auto;
    private ApiConstants.STATE state;
    /**
     * Both load figures are boxed and can be null.
     */
    private Integer maxLoadFactor;
    private Integer currentTotalLoad;
    /**
     * The three role flags are independent, so one transporter can have several of them.
     */
    private boolean usedAsSource;
    private boolean usedAsTarget;
    private boolean usedAsProxy;
}
