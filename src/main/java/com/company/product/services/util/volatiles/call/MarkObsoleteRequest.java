/*
 * Carries a batch of created-object reports to be marked obsolete; the list starts empty, not
 * null.
 */
package com.company.product.services.util.volatiles.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Objects, as they were reported created, to be removed at the next pass.
 */
@Data
@Accessors(chain = true)
public class MarkObsoleteRequest {

    private List<ReportObjectCreatedRequest> objects = new ArrayList<>();
}
