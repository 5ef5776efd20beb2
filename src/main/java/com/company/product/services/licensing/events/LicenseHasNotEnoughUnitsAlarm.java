/*
 * Builds the lic8 notification from a list of usage-limit infos. The constructor turns each info
 * into a Verdict of allocated count, new limit and localised unit name. It hands the finished list
 * to setVerdicts and also wraps the same list in a Custom object, serialised to UTF-8 bytes as the
 * event's custom info. The private helper picks the localisation key for each unit type's display
 * name.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@EventObject(uuid = "8A9E9EF14261D4F8014261D4F8050000", id = "lic8", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasNotEnoughUnitsAlarm extends AbstractExceedUsageLimitMoreLinkEvent {

    public LicenseHasNotEnoughUnitsAlarm(final List<ProtectedUsageLimitInfo> protectedUsageLimitInfos) {

        setL7Title("notification.lic8.title");
        setL7Description("notification.lic8.text");

        // Presized to the input count because each info yields exactly one verdict. An empty list
        // gives an empty verdict list, and a null list throws on size().
        final List<AbstractExceedUsageLimitMoreLinkEvent.Verdict> verdicts = new ArrayList<>(protectedUsageLimitInfos.size());

        for (ProtectedUsageLimitInfo protectedItemInfo : protectedUsageLimitInfos) {
            // The unit name is translated now, so each verdict and the serialised payload hold the
            // text Lang.get returns at construction time, not a key.
            final String unitName = Lang.get(getUnitNameKey(protectedItemInfo.getUnitType()));

            final AbstractExceedUsageLimitMoreLinkEvent.Verdict verdict = new AbstractExceedUsageLimitMoreLinkEvent.Verdict(protectedItemInfo.getAllocated(), protectedItemInfo.getNewLimit(), unitName);
            verdicts.add(verdict);
        }

        // The same verdict list backs both setVerdicts and the Custom payload below, so the two
        // always describe identical items.
        setVerdicts(verdicts);

        final AbstractExceedUsageLimitMoreLinkEvent.Custom custom = new AbstractExceedUsageLimitMoreLinkEvent.Custom(verdicts);
        // The rendered text is stored as UTF-8 bytes, so non-ASCII characters in translated unit
        // names are kept.
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }

    // Returns a localisation key rather than text; for example VM_FOR_RTR gives
    // notification.lic8.text.2.rtr. A unit type without a case throws
    // FeatureNotSupportedException, which aborts the whole constructor.
    private String getUnitNameKey(final AllocationInfo.UNIT_TYPE unitType) {

        final String unitNameKey;

        // Switching on a null unit type throws NullPointerException before any case is tried.
        switch (unitType) {

            case SOCKET:
                unitNameKey = "notification.lic8.text.1";
                break;
            case VM:
                unitNameKey = "notification.lic8.text.2";
                break;
            case WORKLOAD:
                unitNameKey = "notification.lic8.text.5";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic8.text.3";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic8.text.7";
                break;
            case PHYSICAL_SERVERS:
                unitNameKey = "notification.lic8.text.4";
                break;
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic8.text.8";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic8.text.6";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic8.text.1.rtr";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic8.text.2.rtr";
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic8.text.5.rtr";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic8.text.10";
                break;
            case SOCKET_FOR_MONITORING:
                unitNameKey = "notification.lic8.text.1.monitoring";
                break;
            case WORKLOAD_FOR_MONITORING:
                unitNameKey = "notification.lic8.text.5.monitoring";
                break;
            case VM_FOR_MONITORING:
                unitNameKey = "notification.lic8.text.2.monitoring";
                break;
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + unitType);
        }
        return unitNameKey;
    }
}
