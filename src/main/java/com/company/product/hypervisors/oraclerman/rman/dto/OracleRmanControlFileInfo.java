/*
 * Plain holder with Lombok getters, setters and toString. The setters chain, and every field is a
 * boxed type, so any of them may be null.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A data file as the control file knows it: its number, status and the checkpoint SCN recorded in
 * the control file and in the file header.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanControlFileInfo {

    private Long file;
    private String status;
    private Long controlFileScn;
    private Long dataFileScn;
}
