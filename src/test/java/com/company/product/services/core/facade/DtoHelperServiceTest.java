package com.company.product.services.core.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.PolicyRuleDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtoHelperServiceTest {

    @Test
    void aScheduleTypeComesFromTheDtoTypeElseFromItsRetentionType() {
        assertEquals(ScheduleConstants.ScheduleType.DAILY, DtoHelperService.create(new ScheduleDto()
                .setType(ApiConstants.ScheduleType.DAILY).setScheduleRetentionType(ApiConstants.ScheduleRetentionType.PERIODIC)).getType());
        assertEquals(ScheduleConstants.ScheduleType.TRIGGER, DtoHelperService.create(new ScheduleDto()
                .setScheduleRetentionType(ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB)).getType());
        assertEquals(ScheduleConstants.ScheduleType.PERIODICALLY, DtoHelperService.create(new ScheduleDto()
                .setScheduleRetentionType(ApiConstants.ScheduleRetentionType.PERIODIC)).getType());
        assertNull(DtoHelperService.create(new ScheduleDto()).getType());

        assertFalse(DtoHelperService.create(new Schedule().setType(ScheduleConstants.ScheduleType.NONE).setTimezone("UTC")).getEnabled());
        ScheduleDto daily = DtoHelperService.create(new Schedule().setType(ScheduleConstants.ScheduleType.DAILY).setTimezone("Asia/Kolkata"));
        assertTrue(daily.getEnabled());
        assertEquals(19800000, daily.getTimezoneOffsetMs());
    }

    @Test
    void aPolicyRuleGroupUpdateKeepsMatchedRulesAddsNewOnesAndDropsTheRest() {
        PolicyRule kept = new PolicyRule().setId(1L).setCriteria("old").setPosition(0);
        PolicyRule dropped = new PolicyRule().setId(2L).setCriteria("gone").setPosition(1);
        PolicyRuleGroup group = new PolicyRuleGroup().setPolicyRules(new ArrayList<>(Arrays.asList(kept, dropped)));

        PolicyRuleGroupDto dto = new PolicyRuleGroupDto().setCondition(PolicyRuleGroupDto.CONDITION.OR).setPolicyRules(new PolicyRuleDto[]{
                new PolicyRuleDto().setId(1L).setType(PolicyRuleDto.SEARCH_TYPE.VMWARE_VM_NAME)
                        .setCondition(PolicyRuleDto.SEARCH_CONDITION.START_WITH).setCriteria("web").setPosition(0),
                new PolicyRuleDto().setType(PolicyRuleDto.SEARCH_TYPE.VMWARE_VM_TAG).setCriteria("gold").setPosition(1),
                new PolicyRuleDto().setId(99L).setCriteria("foreign").setPosition(2)});

        PolicyRuleGroup updated = DtoHelperService.updatePolicyRuleGroup(group, dto);

        assertEquals(PolicyRuleGroup.CONDITION.OR, updated.getCondition());
        List<PolicyRule> rules = updated.getPolicyRules();
        assertEquals(3, rules.size());
        assertSame(kept, rules.get(0));
        assertEquals("web", kept.getCriteria());
        assertEquals(PolicyRule.SEARCH_TYPE.VMWARE_VM_NAME, kept.getType());
        assertEquals(PolicyRule.SEARCH_CONDITION.START_WITH, kept.getCondition());
        assertEquals(Arrays.asList(null, null), Arrays.asList(rules.get(1).getId(), rules.get(2).getId()));
        assertEquals(Arrays.asList("gold", "foreign"), Arrays.asList(rules.get(1).getCriteria(), rules.get(2).getCriteria()));
        assertEquals(PolicyRule.SEARCH_TYPE.VMWARE_VM_TAG, rules.get(1).getType());
    }

    @Test
    void aTransporterCapabilityNeedsRuntimeSupportAndIsWithheldOnlyByAnExplicitFalse() {
        DtoHelperService service = new DtoHelperService();
        RuntimeInfo runtime = new RuntimeInfo().setVmwarevSphereSupport(true).setRepositoryManagementSupport(true).setMsHypervSupport(false);

        Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> unset = service.getTransporterCapsMap(new TransporterHost().setRuntimeInfo(runtime));
        assertTrue(unset.get(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_SUPPORT));
        assertTrue(unset.get(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_MANAGEMENT_SUPPORT));
        assertFalse(unset.get(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.MS_HYPERV_SUPPORT));

        Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> withheld = service.getTransporterCapsMap(new TransporterHost().setRuntimeInfo(runtime)
                .setAllowVmwarevSphereCapability(false).setAllowRepositoryManagementCapability(true));
        assertFalse(withheld.get(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_SUPPORT));
        assertTrue(withheld.get(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_MANAGEMENT_SUPPORT));

        assertTrue(service.getTransporterCapsMap(new TransporterHost()).isEmpty());
        assertTrue(service.getTransporterCapsMap(null).isEmpty());
    }

    @Test
    void lockReasonsAreReportedOnlyWhileALockIsHeld() {
        DtoHelperService service = new DtoHelperService();
        List<LockingConstants.LOCK_REASON> reasons = Arrays.asList(LockingConstants.LOCK_REASON.EDIT, LockingConstants.LOCK_REASON.EDIT,
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);

        assertEquals(Set.of(ApiConstants.LOCK_REASON.EDIT, ApiConstants.LOCK_REASON.BACKUP_JOB_RUN),
                service.getLockReasons(new LockedStatus(false, true, reasons)));
        assertEquals(Collections.emptySet(), service.getLockReasons(new LockedStatus(false, false, reasons)));
    }
}
