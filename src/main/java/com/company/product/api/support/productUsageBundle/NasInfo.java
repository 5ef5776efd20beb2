/*
 * Records which network storage devices were found: each vendor has a boolean flag, false until
 * set, with model and version strings beside it that stay null when absent. Lombok generates the
 * accessors, and chained setters return the object so several fields can be filled in one
 * expression.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NasInfo {

    private boolean westernDigital;

    private String westernDigitalModel;

    private String westernDigitalVersion;

    private boolean qnap;

    private String qnapModel;

    private String qnapVersion;

    private boolean synology;

    private String synologyModel;

    private String synologyVersion;

    private boolean austor;

    private String asustorModel;

    private String asustorVersion;

    private boolean netgear;

    private String netgearModel;

    private String netgearVersion;

    private boolean freeNas;

    private String freeNasVersion;
}
