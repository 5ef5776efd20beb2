/*
 * Lombok's all-args constructor takes sessionUuid then callerAddress in field order, so reordering
 * the fields swaps the constructor's arguments.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A request for the bare metal recovery ISO of a session, with the address of the caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class GetIsoRequestDto {

    private String sessionUuid;

    private String callerAddress;
}
