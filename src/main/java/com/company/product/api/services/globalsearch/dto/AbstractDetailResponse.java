package com.company.product.api.services.globalsearch.dto;

import lombok.Data;

/**
 * Base of the detail of one global search hit; each category answers with its own subclass.
 */
@Data
public abstract class AbstractDetailResponse {
}
