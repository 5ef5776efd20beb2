/*
 * Pairs a session UUID with the list of paths to check, both null until set.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Checks the selected paths of a recovery session.
 */
@Data
@Accessors(chain = true)
public class CheckPathsRequest {

    private String sessionUuid;

    private List<String> paths;
}
