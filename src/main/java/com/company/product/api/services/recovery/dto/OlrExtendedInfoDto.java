package com.company.product.api.services.recovery.dto;

/**
 * The details of an application item that a recovery session reads on request; each kind of item
 * has its own details.
 */
public abstract class OlrExtendedInfoDto {
}
