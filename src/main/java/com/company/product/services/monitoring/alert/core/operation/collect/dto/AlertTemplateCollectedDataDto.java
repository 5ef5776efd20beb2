/*
 * Holds the collected data mapping for an alert and a source, with the collection date; setters
 * return the object, so calls can be chained.
 */
package com.company.product.services.monitoring.alert.core.operation.collect.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors( chain = true)
@Getter
@Setter
public class AlertTemplateCollectedDataDto {

	private Long alertId;
	private String sourceVid;
	private Map<String, String> dataMapping;
	private DateTime collectedDate;

}
