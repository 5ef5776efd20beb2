/*
 * name, inherited from NetAppDto, holds the LUN's path. serial_number is renamed to the Java
 * field, and the nested svm keeps only its name and uuid.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A LUN (/api/storage/luns): its path name ("/vol/vol1/lun0"), serial number and SVM.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppLunDto extends NetAppDto {

    @JsonProperty("serial_number")
    private String serialNumber;

    private NetAppDto svm;
}
