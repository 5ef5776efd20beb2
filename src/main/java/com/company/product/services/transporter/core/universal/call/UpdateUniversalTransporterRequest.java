/*
 * Update request carrying exactly the fields of the add request it extends.
 */
package com.company.product.services.transporter.core.universal.call;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UpdateUniversalTransporterRequest extends AddUniversalTransporterRequest {
}
