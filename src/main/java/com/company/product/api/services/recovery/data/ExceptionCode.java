/*
 * Three failure kinds; a CommonException stores exactly one in its final code field.
 */
package com.company.product.api.services.recovery.data;

/**
 * Kind of a recovery failure that a CommonException carries.
 */
public enum ExceptionCode {
    DEFAULT,
    DEFAULT_POWER_SHELL,
    FAILED_UPLOAD
}
