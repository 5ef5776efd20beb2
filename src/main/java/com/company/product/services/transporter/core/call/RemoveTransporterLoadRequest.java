/*
 * Names one transporter load to remove by its request id.
 */
package com.company.product.services.transporter.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RemoveTransporterLoadRequest {

    private final Long requestId;

    /**
     * Rejects null and any id below 1, so 0 and negative ids are invalid.
     */
    public boolean isValid(){
        return (null != requestId && requestId >= 1L);
    }

}
