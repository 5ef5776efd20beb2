package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A session the array opened (/v1/tokens); its token authenticates the later calls.
 */
@Getter
@Setter
@ToString(exclude = "sessionToken")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpeNimbleSessionDto {

    private String id;

    @JsonProperty("session_token")
    private String sessionToken;

    private String username;

    @JsonProperty("app_name")
    private String appName;
}
