/*
 * Declares no fields of its own, so it carries only what AsyncSupportedRequest defines.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor

public class ImportOnboardAwsTransporterRequest extends AsyncSupportedRequest {
}
