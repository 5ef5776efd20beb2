/*
 * A recipient entry; the all-arguments constructor takes name, address and type in that order.
 */
package com.company.product.api.services.recovery.dto.exchange;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A recipient of a mail or meeting: its name, address and kind (to, cc, bcc).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RecipientInfoDto {

    private String name;

    private String address;

    private String type;
}
