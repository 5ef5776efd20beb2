/*
 * Error holder built either from a task's Error element or from a thrown request error; the major
 * code is numeric, the minor code text.
 */
package com.company.product.libs.vcloud.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The error a request or task ended with: its message and the codes of the API Error document.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TaskError {

    private String message;

    private Integer majorErrorCode;

    private String minorErrorCode;
}
