/*
 * Checks how DefaultPolicyFilterIntegration turns policy rules into FilterCriterion trees for
 * name, size and location searches. integration() wires gr to return sourceJob for any id, and
 * jobService to report backup objects 11 and 12 as the targets of any job. As a result, a job
 * location always expands to those two ids. rule() builds a bare rule of a search type and
 * condition that each test completes, and assertCriterion compares a criterion's name, operator
 * and value.
 */
package com.company.product.services.job.management.policy;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRule.SEARCH_CONDITION;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultPolicyFilterIntegrationTest {

    /**
     * Id 5; its vid is what the job-location case passes, and gr returns this job whatever id it
     * is asked for.
     */
    private final Job sourceJob = new Job().setId(5L);

    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    private DefaultPolicyFilterIntegration integration() {
        DefaultPolicyFilterIntegration integration = new DefaultPolicyFilterIntegration();
        inject(integration, "gr", new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz, Long id) {
                return (T) sourceJob;
            }
        });
        inject(integration, "jobService", new JobService() {
            @Override
            public List<Identifiable> collectTargetItemsFromJob(Job job, boolean isBackup) {
                BackupObject first = new BackupObject();
                first.setId(11L);
                BackupObject second = new BackupObject();
                second.setId(12L);
                return Arrays.asList(first, second);
            }
        });
        return integration;
    }

    private static PolicyRule rule(PolicyRule.SEARCH_TYPE type, SEARCH_CONDITION condition) {
        return new PolicyRule().setType(type).setCondition(condition);
    }

    /**
     * The value is compared with equals, so a long expectation must be boxed as a Long to match a
     * Long value.
     */
    private static void assertCriterion(String name, FilterCriterion.TYPE type, Object value, FilterCriterion criterion) {
        assertEquals(name, criterion.getName());
        assertEquals(type, criterion.getType());
        assertEquals(value, criterion.getValue());
    }

    @Test
    void aNameRuleMatchesTextIgnoringCaseAndOnlyRepositoryBackupsThatAreNotSelfBackups() {
        // A backup-copy name rule yields an AND of three parts in a fixed order, which the indexed
        // gets below rely on.
        FilterCriterion contains = integration().filterByName(rule(PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_NAME, SEARCH_CONDITION.CONTAIN).setCriteria("web"), Job.TYPE.BACKUP_COPY);
        assertEquals(FilterCriterion.TYPE.AND, contains.getType());
        // CONTAIN maps to case-insensitive ILIKE, with the text stored exactly as given.
        assertCriterion("name", FilterCriterion.TYPE.ILIKE, "web", contains.getCriteria().get(0));
        // Restricts matches to backups that have a repository.
        assertCriterion("repository.id", FilterCriterion.TYPE.NOT_NULL, null, contains.getCriteria().get(1));
        // Self backups are excluded.
        assertCriterion("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP, contains.getCriteria().get(2));

        // DOES_NOT_EQUAL becomes the case-insensitive INEQ; only the first part's operator is
        // checked.
        assertEquals(FilterCriterion.TYPE.INEQ, integration().filterByName(
                rule(PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_NAME, SEARCH_CONDITION.DOES_NOT_EQUAL).setCriteria("db"), Job.TYPE.BACKUP_COPY).getCriteria().get(0).getType());
        // END_WITH becomes the case-insensitive IENDWITH.
        assertEquals(FilterCriterion.TYPE.IENDWITH, integration().filterByName(
                rule(PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_NAME, SEARCH_CONDITION.END_WITH).setCriteria("-prod"), Job.TYPE.BACKUP_COPY).getCriteria().get(0).getType());
    }

    @Test
    void aSizeRuleComparesExactBytesWithGigabytesAsBinaryMultiples() {
        // The set that receives the aliases the criteria need; the size criteria are checked
        // without looking at it.
        Set<String> aliases = new HashSet<>();
        PolicyRule moreThan = rule(PolicyRule.SEARCH_TYPE.VMWARE_SIZE_OF_VM, SEARCH_CONDITION.IS_MORE_THAN)
                .setSize(3L).setSizeType(PolicyRule.SEARCH_SIZE_TYPE.GB);
        // 3 GB is 3 × 1024³ = 3,221,225,472 bytes, past the int maximum, hence the long literal;
        // IS_MORE_THAN becomes GT.
        assertCriterion("size", FilterCriterion.TYPE.GT, 3L * 1024 * 1024 * 1024, integration().filterBySizeOfVm(moreThan, aliases));

        PolicyRule equal = rule(PolicyRule.SEARCH_TYPE.VMWARE_SIZE_OF_VM, SEARCH_CONDITION.EQUAL)
                .setSize(2L).setSizeType(PolicyRule.SEARCH_SIZE_TYPE.TB);
        // 2 TB is 2 × 1024⁴ = 2,199,023,255,552 bytes, compared with EQ.
        assertCriterion("size", FilterCriterion.TYPE.EQ, 2L * 1024 * 1024 * 1024 * 1024, integration().filterBySizeOfVm(equal, aliases));
    }

    @Test
    void aLocationIsARepositoryIdOrTheTargetsOfAJobAndOtherLocationsAreRefused() {
        Set<String> aliases = new HashSet<>();
        // The number after the dash in the repository vid becomes the id 7, and IS_NOT becomes
        // NEQ.
        FilterCriterion notInRepository = integration().filterByLocation(rule(PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION, SEARCH_CONDITION.IS_NOT)
                .setLocationType(PolicyRule.LOCATION_TYPE.BACKUP_REPOSITORY).setLocationTargetVid("BackupRepository-7"), aliases, Job.TYPE.BACKUP_COPY, null);
        assertCriterion("repository.id", FilterCriterion.TYPE.NEQ, 7L, notInRepository.getCriteria().get(0));
        // Filtering on a repository field registers the single alias "repository".
        assertEquals(new HashSet<>(Arrays.asList("repository")), aliases);

        // The vid of sourceJob makes gr resolve that job and jobService supply ids 11 and 12;
        // aliases is reused and not checked again.
        FilterCriterion notFromJob = integration().filterByLocation(rule(PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION, SEARCH_CONDITION.IS_NOT)
                .setLocationType(PolicyRule.LOCATION_TYPE.JOB_AND_GROUP).setLocationTargetVid(InventoryTypeService.toVid(sourceJob)), aliases, Job.TYPE.BACKUP_COPY, null);
        FilterCriterion ids = notFromJob.getCriteria().get(0);
        assertEquals("id", ids.getName());
        assertEquals(FilterCriterion.TYPE.NIN, ids.getType());
        // IS_NOT excludes the job's targets with NIN over their ids, in the order jobService
        // returned them.
        assertEquals(Arrays.asList(11L, 12L), ids.getValues());

        // A location type with no mapping, here a cloud account, is refused with
        // FeatureNotSupportedException.
        assertThrows(FeatureNotSupportedException.class, () -> integration().filterByLocation(
                rule(PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION, SEARCH_CONDITION.IS)
                        .setLocationType(PolicyRule.LOCATION_TYPE.AWS_ACCOUNT).setLocationTargetVid("AwsAccount-1"), aliases, Job.TYPE.BACKUP_COPY, null));
    }
}
