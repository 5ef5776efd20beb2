/*
 * Returns a list of LoadResult values; the list stays null until it is set through the chaining
 * setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class RegisterJobRunResponse {

    private List<LoadResult> list;



}
