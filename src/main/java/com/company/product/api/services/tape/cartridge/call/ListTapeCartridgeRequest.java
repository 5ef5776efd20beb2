/*
 * Wraps only a DataFilter; getCartridges takes it in place of the generic ListRequest.
 */
package com.company.product.api.services.tape.cartridge.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the tape cartridge list.
 */
@Data
@Accessors(chain = true)
public class ListTapeCartridgeRequest {

    private DataFilter filter;
}
