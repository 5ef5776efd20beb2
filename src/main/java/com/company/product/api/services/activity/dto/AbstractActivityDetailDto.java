package com.company.product.api.services.activity.dto;

import lombok.Data;

/**
 * Base of the detailed request of an activity, as handed back to rerun it in a new session.
 */
@Data
public abstract class AbstractActivityDetailDto {
}
