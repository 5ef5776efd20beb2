/*
 * Builds the lic6 hard-violation notification for one unit type and a list of jobs. A static map,
 * filled once at class initialisation, gives each unit type an event name, which the constructor
 * copies into the NameAware name. The constructor then joins the job links into one
 * comma-separated string. It picks localisation keys for the unit name and for the number-or-size
 * wording, resolves both through Lang, and passes them with the sales email as description
 * arguments.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EF63EB1C326013EB2CD2B2C0001", id = "lic6", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitViolationHardAlarm extends AbstractEvent implements NameAware {

    // Set from LIC6_UNIT_TYPE_TO_EVENT_NAME in the constructor; the public setter lets callers
    // replace it afterwards.
    @Getter
    @Setter
    private String name;

    // Built eagerly while the class initialises. If createMapping throws, class initialisation
    // fails and the class cannot be used at all.
    public static final Map<AllocationInfo.UNIT_TYPE, String> LIC6_UNIT_TYPE_TO_EVENT_NAME = createMapping();

    public LimitViolationHardAlarm(final List<Job> jobs, final AllocationInfo.UNIT_TYPE unitType, final String salesEmail) {

        // Because the static map was built without throwing, every UNIT_TYPE constant has an
        // entry, so any non-null unit type yields a name here.
        name = LIC6_UNIT_TYPE_TO_EVENT_NAME.get(unitType);

        // Each job becomes a link through the inherited toItemLink. Three jobs give "A, B, C",
        // while an empty list gives an empty string.
        final List<String> jobLinkList = new ArrayList<>(jobs.size());
        for (final Job j : jobs) {
            jobLinkList.add(toItemLink(j));
        }

        final String jobLinks = StringUtils.join(jobLinkList, ", ");

        final String unitNameKey;
        // Defaults to the count wording; only TOTAL_NAS_SIZE switches it to
        // notification.lic6.text.10.
        String numberOrSize = "notification.lic6.text.9";
        // Unit types without a case below reach default and throw FeatureNotSupportedException
        // after name has already been assigned.
        switch (unitType) {

            case SOCKET:
                unitNameKey = "notification.lic6.text.1";
                break;
            case VM:
                unitNameKey = "notification.lic6.text.2";
                break;
            case WORKLOAD:
                unitNameKey = "notification.lic6.text.5";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic6.text.3";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic6.text.7";
                break;
            case PHYSICAL_SERVERS:
                unitNameKey = "notification.lic6.text.4";
                break;
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic6.text.4";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic6.text.6";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic6.text.1.rtr";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic6.text.2.rtr";
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic6.text.5.rtr";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic6.text.8";
                numberOrSize = "notification.lic6.text.10";
                break;
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + unitType);
        }

        // Only the unit name and the number-or-size wording are translated here; the title and
        // description are passed on as keys. The description's arguments are ordered unit name,
        // job links, sales email, then number-or-size wording.
        final String unitName = Lang.get(unitNameKey);
        final String unitNumberOrSize = Lang.get(numberOrSize);
        setL7Title("notification.lic6.title");
        setL7Description("notification.lic6.text", unitName, jobLinks, salesEmail, unitNumberOrSize);
    }

    // Loops over every UNIT_TYPE constant and puts exactly one entry per constant. If a constant
    // has no case, the whole build throws, so a successful result covers the full enum.
    private static Map<AllocationInfo.UNIT_TYPE, String> createMapping() {

        final Map<AllocationInfo.UNIT_TYPE, String> result = new HashMap<>();

        for (final AllocationInfo.UNIT_TYPE unitType : AllocationInfo.UNIT_TYPE.values()) {

            final String eventName;

            switch (unitType) {

                case SOCKET:
                    eventName = "SOCKET_VIOLATION_HARD_ALARM";
                    break;
                case VM:
                    eventName = "VM_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD:
                    eventName = "WORKLOAD_VIOLATION_HARD_ALARM";
                    break;
                case EC2_INSTANCES:
                    eventName = "EC_2_VIOLATION_HARD_ALARM";
                    break;
                case ORACLE_DATABASES:
                    eventName = "ORACLE_DATABASES_VIOLATION_HARD_ALARM";
                    break;
                case PHYSICAL_SERVERS:
                    eventName = "PHYSICAL_SERVER_VIOLATION_HARD_ALARM";
                    break;
                case PHYSICAL_WORKSTATIONS:
                    eventName = "PHYSICAL_SERVER_VIOLATION_HARD_ALARM";
                    break;
                case OFFICE365_USERS:
                    eventName = "OFFICE365_EXCHANGE_MAILBOXES_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET_FOR_RTR:
                    eventName = "SOCKET_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case VM_FOR_RTR:
                    eventName = "VM_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD_FOR_RTR:
                    eventName = "WORKLOAD_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case TOTAL_NAS_SIZE:
                    eventName = "TOTAL_NAS_SIZE_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET_FOR_MONITORING:
                    eventName = "SOCKET_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD_FOR_MONITORING:
                    eventName = "WORKLOAD_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                case VM_FOR_MONITORING:
                    eventName = "VM_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                default:
                    throw new FeatureNotSupportedException("Unit type not supported: " + unitType);

            }

            // Because the keys are enum constants taken from values(), each put adds a new key and
            // none is overwritten.
            result.put(unitType, eventName);
        }

        return result;
    }

}
