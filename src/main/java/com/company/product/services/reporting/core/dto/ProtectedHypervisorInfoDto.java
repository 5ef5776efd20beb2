/*
 * Pairs a protected and an unprotected table, each with two title strings and a ProtectionInfoDto;
 * all fields are null until set.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class ProtectedHypervisorInfoDto {

   private String protectedTitle;
   private String noProtectedTitle;
   private ProtectionInfoDto protectedItemsInfo;
   private String unprotectedTitle;
   private String noUnprotectedTitle;
   private ProtectionInfoDto unprotectedItemsInfo;

}
