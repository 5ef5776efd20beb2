/*
 * Names the agent machine by vid, name and address, which the all-arguments constructor takes in
 * that order.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The machine an agent session runs on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TargetInfoDto {

    private String vid;

    private String name;

    private String address;
}
