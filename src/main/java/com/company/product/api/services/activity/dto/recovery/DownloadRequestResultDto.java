/*
 * Keeps what a rerun needs: the session id, recovery type, item paths, packing choice, hypervisor
 * type, encoding and free-form options; the parent's part counts in equals, hashCode and toString.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored download of recovered items, bound to the session opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class DownloadRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private List<String> paths;
    /**
     * Boxed, so besides true and false it can be null.
     */
    private Boolean pack;
    private ApiConstants.HvType hvType;
    private ApiConstants.ACTIVITY_ENCODING encoding;
    private Map<String, String> options;
}
