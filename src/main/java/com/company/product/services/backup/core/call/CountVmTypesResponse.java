/*
 * Lombok @Data pair of final counts, set only through the generated constructor.
 */
package com.company.product.services.backup.core.call;

import lombok.Data;

@Data
public class CountVmTypesResponse {


    private final int vmCount;

    private final int vmTemplateCount;


}
