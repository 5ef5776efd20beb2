/*
 * Turns each row of the tenant event query into a TenantEventDto. Fixed row positions are mapped
 * to DTO fields, and integer columns are decoded into enum constants by ordinal. Tenant flags are
 * derived from the uuid through the multitenancy services. The initiating user's info is attached
 * when the row names one. Lists of results pass through unchanged.
 */
package com.company.product.services.msptenantdata.tenantevent.core.mining.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.facade.EventDtoHelperService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.utils.TransformDataUtils;

import java.util.List;

import org.hibernate.transform.ResultTransformer;

/**
 * Positions 0 to 19 follow the column order of the SELECT lists in the data mining DAO, so adding
 * or reordering a column there means shifting the indexes here.
 */
public class TenantEventResultTransformer implements ResultTransformer {

    /**
     * Used only to look up the initiating user's info for a row.
     */
    protected EventDtoHelperService eventDtoHelperService;

    protected MultitenancyService multitenancyService;

    /**
     * The master and remote checks are static calls on the class; this instance is needed only to
     * ask whether a remote tenant is connected.
     */
    protected MultitenancyInfoService multitenancyInfoService;

    public TenantEventResultTransformer(final EventDtoHelperService eventDtoHelperService,
                                        final MultitenancyService multitenancyService,
                                        final MultitenancyInfoService multitenancyInfoService) {
        this.eventDtoHelperService = eventDtoHelperService;
        this.multitenancyService = multitenancyService;
        this.multitenancyInfoService = multitenancyInfoService;
    }

    /**
     * Builds a {@link TenantEventDto} from one row of the tenant event query.
     */
    public Object transformTuple(Object[] objects, String[] strings) {
        TenantEventDto dto = new TenantEventDto();
        // Position 14 is the uuid column; master event rows carry '0' here.
        String tid = ((String) objects[14]);

        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(tid);

        // Null when the row has no initiating user, and then the user lookup below is skipped.
        Long initiatedById = TransformDataUtils.convertToLongValue(objects[11]);

        // Enum columns hold ordinals, so a value of 2 selects values()[2]; an ordinal past the
        // enum's length throws ArrayIndexOutOfBoundsException, and an unparsable value throws
        // NumberFormatException.
        ApiConstants.TENANT_CONNECT_TYPE tenantConnectionType = ApiConstants.TENANT_CONNECT_TYPE.values()[Integer.parseInt(objects[16].toString())];
        Boolean isInaccessible = Stateful.STATE.values()[Integer.parseInt(objects[18].toString())] == Stateful.STATE.INACCESSIBLE;
        // A tenant that isn't remote always counts as connected; only remote tenants are checked
        // against the service.
        boolean isConnected = !MultitenancyInfoService.isRemoteTenant(tid) ||
                multitenancyInfoService.isRemoteTenantConnected(tid);
        // Master rows get id -1 in place of their null id, and disabled is the negation of the
        // isEnabled column at position 17.
        dto.setId(isMasterTenant ? -1L : TransformDataUtils.convertToLongValue(objects[0]).longValue())
                .setEventId(TransformDataUtils.convertToLongValue(objects[1]))
                .setEventName((String) objects[2])
                .setEventType(ApiConstants.EVENT_TYPE.values()[Integer.parseInt(objects[3].toString())])
                .setSeverity(ApiConstants.EVENT_SEVERITY.values()[Integer.parseInt(objects[4].toString())])
                .setSource(ApiConstants.EVENT_SOURCE.values()[Integer.parseInt(objects[5].toString())])
                .setDismissible(TransformDataUtils.convertToBooleanValue(objects[6]))
                .setAdded(TransformDataUtils.convertToDateTimeValue(objects[7]))
                .setUpdated(TransformDataUtils.convertToDateTimeValue(objects[8]))
                .setTenantId(TransformDataUtils.convertToLongValue(objects[9]))
                .setTenantName((String)objects[10])
                .setInitiatedById(initiatedById)
                .setTitle((String) objects[12])
                .setDescription((String) objects[13])
                .setTenantUuid(tid)
                .setDismissed(TransformDataUtils.convertToBooleanValue(objects[15]))
                .setTenantConnectionType(tenantConnectionType)
                .setDisabled(!TransformDataUtils.convertToBooleanValue(objects[17]))
                .setInaccessible(isInaccessible)
                .setConnected(isConnected);
        // If the user lookup throws, the stack trace is printed and the DTO is returned without
        // user info, so one bad user does not fail the whole query.
        if (initiatedById != null) {
            try {
                final EventUserInfoDto userInfoDto = eventDtoHelperService.toDto(initiatedById);
                dto.setUserInfo(userInfoDto);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        return dto;
    }

    /**
     * Rows are already DTOs after transformTuple, so the list is returned as is.
     */
    public List transformList(List list) {
        return list;
    }
}
