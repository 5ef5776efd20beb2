/*
 * Mutable parameter holder for running ict on one SourceObject. The chained accessors make every
 * setter return this, so a caller can build it as new
 * RunIctOnSourceObjectRequest().setSourceObject(...).setReason(...).
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Setter
@Accessors(chain = true)
public class RunIctOnSourceObjectRequest {
  private SourceObject sourceObject;
  private Identifiable sourceObjectParent;
  /**
   * This primitive boolean defaults to false when it is not set, while the other fields default to
   * null.
   */
  private boolean ignoreParentEntityStateDuringIct;
  private IctService.REASON reason;
  private EventConstants.ACTIVITY activity;
}
