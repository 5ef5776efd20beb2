/*
 * Value object holding a final list of IctModificationItem that is set through the single
 * generated constructor; Lombok supplies the getter, equality and toString.
 */
package com.company.product.services.ict.call;

import com.company.product.services.ict.model.IctModificationItem;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
public class CheckIctChangesResponse {
  private final List<IctModificationItem> modifications;
}
