/*
 * Checks that the maintenance activity of a backup repository still gives specific info when no
 * maintenance record can be found for it. The service's resolver field is replaced by reflection
 * with one whose single-item lookup returns null for every query.
 */
package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ActivityBackupRepoMaintenanceServiceTest {

    @Test
    void theMaintenanceActivityOfARemovedRepositoryIsStillListed() throws Exception {
        // Removing the repository removed its maintenance records; the finished activity stays.
        GenericResolver gr = new GenericResolver() {
            @Override
            public <T> T getSingleByAttribute(Class<T> clazz, Restriction restriction, Object... attrNameValuePairs) {
                // Null for every lookup matches a repository whose maintenance records are gone.
                return null;
            }
        };
        ActivityBackupRepoMaintenanceService service = new ActivityBackupRepoMaintenanceService();
        // The field is found by its name gr, so renaming it breaks this test: findField returns
        // null and makeAccessible fails.
        Field field = ReflectionUtils.findField(ActivityBackupRepoMaintenanceService.class, "gr");
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, service, gr);

        // The activity is completed, with id 5.
        ActivitySpecificInfoDto info = service.getSpecificInfo(new Activity().setId(5L).setStatus(Activity.STATUS.COMPLETED));

        // With nothing found the specific type is still set to the maintenance type.
        assertEquals(Activity.TYPE.BACKUP_REPO_MAINTENANCE.name(), info.getSpecificType());
        // No record was found, so no uuid can be given.
        assertNull(info.getSpecificUuid());
    }
}
