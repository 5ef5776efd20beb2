/*
 * Holds a JSON response that could not be parsed as the expected type, keeping both the thrown
 * error and the raw text so the caller can report or inspect it.
 */
package com.company.product.socket.sending.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A response whose JSON could not be read as the expected type: the error and the text.
 */
@Getter
@AllArgsConstructor
public class ErrorRuntimeObject {
    private final Throwable t;
    private final String responseText;
}
