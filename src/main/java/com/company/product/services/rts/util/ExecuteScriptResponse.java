/*
 * Bundles a script run's two text outputs with the result of the command that ran it; Lombok adds
 * getters, an all-field constructor and toString.
 */
package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of a script run on a recovery target: its protocol, its response and the command
 * result.
 */
@Getter
@AllArgsConstructor
@ToString
public class ExecuteScriptResponse {

    /**
     * What the script wrote to its protocol (log).
     */
    private final String protocol;

    /**
     * What the script wrote as its response.
     */
    private final String response;

    /**
     * The command-level result, kept beside the script's own output.
     */
    private final ExecuteCommandResponse command;
}
