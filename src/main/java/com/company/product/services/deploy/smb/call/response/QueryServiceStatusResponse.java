/*
 * Two flags set through the constructor, installed first and then running.
 */
package com.company.product.services.deploy.smb.call.response;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a Windows service is installed and whether it runs.
 */
@Getter
@AllArgsConstructor
public class QueryServiceStatusResponse {

    private boolean installed;
    private boolean running;
}
