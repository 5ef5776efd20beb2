/*
 * Describes a connection change to apply: whether the certificate changed, a changed port, and an
 * installment type.
 */
package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MSPConnectionRequest {
    private boolean certificateChanged;
    /**
     * Defaults to -1 until a port is set.
     */
    private int portChanged = -1;
    private MSPInstallmentType type;


    /**
     * True only for UPDATE; a null type gives false.
     */
    public boolean isUpdate() {
        return MSPInstallmentType.UPDATE == type;
    }

    public enum MSPInstallmentType {
        UPDATE, UNINSTALL, OTHERS
    }
}
