/*
 * Only names the bundle entry for licensing text; the private constructor keeps the class from
 * being instantiated elsewhere, so TARGET_FILE is reached statically.
 */
package com.company.product.api.support.supportBundle;

/**
 * The licensing part of a support bundle: the state of the licenses, the units in use and the
 * job licensing status, written as text.
 */
public final class LicensingInfoMetadata {

    /**
     * Name of the bundle entry that holds the licensing information.
     */
    public static final String TARGET_FILE = "licensing.txt";

    private LicensingInfoMetadata() {
    }
}
