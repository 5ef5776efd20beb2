/*
 * Adds no fields or methods, so it carries exactly what AddTransporterRequest carries.
 */
package com.company.product.services.transporter.core.call;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UpdateTransporterRequest extends AddTransporterRequest {

}
