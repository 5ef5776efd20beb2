/*
 * Returns a digest together with the cursor that can be passed as lastMaxEventId on the next
 * GetDigestEmailInfoRequest.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.event.mining.dto.DigestEmailInfo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The digest, and the id of the last event in it (0 when none).
 */
@Data
@Accessors(chain = true)
public class GetDigestEmailInfoResponse {

    private DigestEmailInfo digestEmailInfo;
    private Long maxEventId = 0L;
}
