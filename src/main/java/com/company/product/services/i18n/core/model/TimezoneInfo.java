/*
 * Mutable Lombok bean for one timezone entry (id, value, name, raw offset and hemisphere flags),
 * with chainable setters.
 */
package com.company.product.services.i18n.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TimezoneInfo {

    private Integer id;
    private String value;
    private String name;
    private float rawOffset;
    private boolean use;
    private boolean checkHemisphere;
    private String hemisphere;

}
