/*
 * Builds one SQL text for protected items: it asks each hypervisor query builder returned by the
 * integration locator for its protected-item query and chains the answers with UNION ALL.
 */
package com.company.product.services.globalsearch.mining.protecteditem;

import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchProtectedMiningIntegration implements GlobalSearchDataMining {

   @Autowired
   private IntegrationLocatorService integrationLocatorService;

   @Override
   public String buildQuery(String searchText) {
      List<String> queries = new ArrayList<>();
      // The builders are fetched on every call and never cached in a field.
      Collection<GlobalSearchHypervisorQueryBuilder> integrations = integrationLocatorService
            .getIntegrations(GlobalSearchHypervisorQueryBuilder.class).getIntegrations();
      for (GlobalSearchHypervisorQueryBuilder integration : integrations) {
         String sql = integration.buildQueryForProtected(searchText);
         // A builder that returns null adds no part, so it leaves no dangling UNION ALL.
         if (sql != null) {
            queries.add(sql);
         }
      }
      // No parts give the empty string and one part is returned alone; parts A and B give "A UNION
      // ALL B", and duplicate rows are kept.
      return String.join(" UNION ALL ", queries);
   }
}
