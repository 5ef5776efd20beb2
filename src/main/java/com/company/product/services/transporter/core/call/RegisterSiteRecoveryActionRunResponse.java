/*
 * Carries a list of LoadResult values fixed at construction; unlike RegisterJobRunResponse, it has
 * no setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RegisterSiteRecoveryActionRunResponse {
    private final List<LoadResult> list;
}
