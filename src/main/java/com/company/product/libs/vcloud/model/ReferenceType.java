/*
 * Plain link holder whose setters return the object itself, so a reference can be built in one
 * chained expression from an element's attributes.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A link to another object of the API: its href, id, name and media type.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class ReferenceType {

    private String href;

    private String id;

    private String name;

    private String type;
}
