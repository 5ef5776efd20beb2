/*
 * Gives the detail of a protected item hit and lists the jobs that use the item as shared
 * JobItemDto entries.
 */
package com.company.product.api.services.globalsearch.dto.protecteditem;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found protected item: the jobs that use it and what its hypervisor tells about
 * it (a machine or a container).
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ProtectedItemDetailResponse extends AbstractDetailResponse {

    private List<JobItemDto> jobs;
    /**
     * Typed Object, so a reader must test the runtime class, for example against ContainerInfoDto,
     * before casting.
     */
    private Object itemInfo;
}
