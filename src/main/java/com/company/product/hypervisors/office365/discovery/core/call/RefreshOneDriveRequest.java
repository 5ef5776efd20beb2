/*
 * Pairs one OneDrive with an optional stop listener; the Lombok setters return the request, so
 * both can be set in a chain.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.services.core.progress.StopListener;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one discovered OneDrive; a stop listener, when given, can stop it.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class RefreshOneDriveRequest {

    private OneDrive oneDrive;
    /**
     * Stays null unless set; nothing in this class requires it.
     */
    private StopListener stopListener;
}
