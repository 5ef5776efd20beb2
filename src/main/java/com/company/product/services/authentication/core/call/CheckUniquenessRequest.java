/*
 * TYPE says which kind of text value carries. All fields start null, and the setters return this,
 * so a request can be built in one expression.
 */
package com.company.product.services.authentication.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A login or mail address to check against the other users; userId is the user being edited.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckUniquenessRequest {

    public enum TYPE {
        LOGIN,
        EMAIL
    }

    private TYPE type;
    private Long userId;
    private String value;
}
