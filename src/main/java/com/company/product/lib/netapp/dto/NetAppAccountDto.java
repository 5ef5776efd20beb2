/*
 * Maps one record of the accounts query. role and owner arrive as nested objects and are read into
 * NetAppDto, so only their name and uuid are kept.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A cluster user account (/api/security/accounts) with its role.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppAccountDto {

    private String name;

    private NetAppDto role;

    private NetAppDto owner;
}
