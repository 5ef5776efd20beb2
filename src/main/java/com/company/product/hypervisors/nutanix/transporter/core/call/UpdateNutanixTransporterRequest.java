/*
 * Uses the add request's fields unchanged; only its type distinguishes an update call from an add.
 */
package com.company.product.hypervisors.nutanix.transporter.core.call;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class UpdateNutanixTransporterRequest extends AddNutanixTransporterRequest {}
