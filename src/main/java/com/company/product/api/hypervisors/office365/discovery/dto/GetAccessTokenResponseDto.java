/*
 * Result of the Office 365 token step; callers build it either filled in through setters or with
 * only an error message.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The access token and user name got through the device code sign-in, or the error that stopped
 * it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetAccessTokenResponseDto {

    private String accessToken;

    private String username;

    private String errorMessage;

    /**
     * Sets only errorMessage, leaving accessToken and username null. Because this constructor
     * exists, Lombok would add no no-args constructor by itself, which is why the class carries
     * the explicit annotation.
     */
    public GetAccessTokenResponseDto(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
