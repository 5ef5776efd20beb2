/*
 * Request to save a job from its DTO, tagged with where the save came from. Lombok supplies
 * chained setters, getters, equality and toString over all fields.
 */
package com.company.product.services.job.management.core.call;

import static lombok.AccessLevel.PUBLIC;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.constants.CommonConstants;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@EqualsAndHashCode
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor(access = PUBLIC)
public class SaveJobRequest {
	public enum SAVE_ORIGIN {
		NONE,
		UI_MINI_EDITOR,
		UI_CALENDAR_VIEW,
		CHANGE_DESTINATION_BULK,
		CLONE,
		SAVE_SLOT;
	}

	/**
	 * Field initializers run in the generated no-argument constructor, so a new request has origin
	 * NONE and enabled true.
	 */
	private SAVE_ORIGIN origin = SAVE_ORIGIN.NONE;
	private JobDto dto;
	private CommonConstants.HvType hvType;
	private boolean enabled = true;
}
