/*
 * Gives the detail of a group hit by wrapping a GroupInfoDto. It is one of the
 * AbstractDetailResponse subtypes that getDetail can return, and callSuper adds the base class to
 * equals and toString.
 */
package com.company.product.api.services.globalsearch.dto.jobgroup;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found group.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GroupDetailResponse extends AbstractDetailResponse {

    private GroupInfoDto groupInfo;
}
