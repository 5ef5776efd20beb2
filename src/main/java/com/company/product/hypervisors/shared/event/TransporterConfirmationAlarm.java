/*
 * Builds a persisted alarm asking the user to confirm how an agent or transporter is reused or
 * upgraded for a discovery item. The constructor picks localized title and description keys from
 * the concrete discovery item class and the confirm reason, and fills them with the host, the item
 * name or a host count. Hyper-V items can then have that text replaced based on the confirm reason
 * stored on the item itself. Each supported path records the item's id and inventory type uuid as
 * the two event parameters, and any other class or reason throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

@EventObject(uuid = "6L6CORG5PCRAG0MVMOSZAJKCVAZLWUO2",
        id = "discovery.item.transporter.confirmation",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterConfirmationAlarm extends AbstractEvent implements ParameterAware {

    // lParam holds the discovery item id and rParam its inventory type uuid. Together they
    // identify which item the alarm is about, and every branch that does not throw sets both.
    private Long lParam;
    private Long rParam;

    // Passes a host count of 0, which is used only by the Hyper-V and Proxmox cluster messages. A
    // cluster built through this constructor would therefore show 0 hosts.
    public TransporterConfirmationAlarm(DiscoveryItem di, CommonConstants.CONFIRM_REASON confirmReason) {
        this(di, confirmReason, 0);
    }

    public TransporterConfirmationAlarm(DiscoveryItem di, CommonConstants.CONFIRM_REASON confirmReason, int hostCount) {
        if (di instanceof PhysicalDiscoveryItem) {
            PhysicalDiscoveryItem physicalDiscoveryItem = (PhysicalDiscoveryItem) di;
            // Physical items accept only the two reuse reasons, and any other reason is rejected.
            // A null confirmReason makes the switch throw NullPointerException before the default
            // case is reached.
            switch (confirmReason) {
                case REUSE_PHYSICAL_AGENT:
                    this.setL7Title("universal.event.physical.di.agent.reuse.title");
                    this.setL7Description("universal.event.physical.di.agent.reuse.text", physicalDiscoveryItem.getHost());
                    break;
                case REUSE_TRANSPORTER:
                    setL7Title("universal.event.physical.di.transporter.reuse.title");
                    setL7Description("universal.event.physical.di.transporter.reuse.text", physicalDiscoveryItem.getHost());
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            lParam = di.getId();
            // The type uuid comes from the inventory registry for the runtime class of the item,
            // so that class must be registered there or this chain fails.
            rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        } else if (di instanceof OracleRmanDiscoveryItem) {
            OracleRmanDiscoveryItem oracleRmanDiscoveryItem = (OracleRmanDiscoveryItem) di;
            switch (confirmReason) {
                case REUSE_PHYSICAL_AGENT:
                    this.setL7Title("universal.event.oracle.rman.di.agent.reuse.title");
                    this.setL7Description("universal.event.oracle.rman.di.agent.reuse.text", oracleRmanDiscoveryItem.getHost());
                    break;
                case REUSE_TRANSPORTER:
                    setL7Title("universal.event.oracle.rman.di.transporter.reuse.title");
                    setL7Description("universal.event.oracle.rman.di.transporter.reuse.text", oracleRmanDiscoveryItem.getHost());
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            lParam = di.getId();
            rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        } else if (di instanceof HypervDiscoveryItem) {
            HypervDiscoveryItem hypervDiscoveryItem = (HypervDiscoveryItem) di;
            // Hyper-V accepts only the upgrade reason. Because equals is called on the constant, a
            // null reason reaches the FeatureNotSupportedException instead of a
            // NullPointerException.
            if (!CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER.equals(confirmReason)) {
                throw new FeatureNotSupportedException();
            }
            // Any type other than HOST is given the cluster wording, which takes hostCount. For
            // example, hostCount 3 appears in both the title and the description.
            if (hypervDiscoveryItem.getType().equals(HypervDiscoveryItem.TYPE.HOST)) {
                setL7Title("universal.event.hyperv.di.host.agent.upgrade.title");
                setL7Description("universal.event.hyperv.di.host.agent.upgrade.text", di.getName());
            } else {
                setL7Title("universal.event.hyperv.di.cluster.agent.upgrade.title", hostCount);
                setL7Description("universal.event.hyperv.di.cluster.agent.upgrade.text", hostCount, di.getName());
            }

            // This checks the reason stored on the item, not the constructor argument, and when it
            // matches it overwrites the upgrade text set above. For example, a stored
            // REUSE_PHYSICAL_AGENT on a cluster under a non-master tenant ends with the mt cluster
            // keys. With no matching stored reason, the upgrade text stays.
            if (CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT.equals(hypervDiscoveryItem.getConfirmReason())) {
                // Non-master tenants get the mt variants of the agent update messages, and the
                // master tenant gets the plain ones.
                if (!MultitenancyInfoService.isMasterTenant()) {
                    if (hypervDiscoveryItem.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
                        setL7Title("universal.event.hyperv.cluster.di.agent.mt.update.title");
                        setL7Description("universal.event.hyperv.cluster.di.universal.agent.mt.update.text", hostCount, di.getName());
                    } else {
                        // The host title reuses a physical-item key, while the description uses a
                        // Hyper-V key.
                        setL7Title("universal.event.physical.di.agent.mt.update.title");
                        setL7Description("universal.event.hyperv.di.universal.agent.mt.update.text", di.getName());
                    }
                } else {
                    if (hypervDiscoveryItem.getType().equals(HypervDiscoveryItem.TYPE.CLUSTER)) {
                        setL7Title("universal.event.hyperv.cluster.di.agent.update.title");
                        setL7Description("universal.event.hyperv.cluster.di.universal.agent.update.text", hostCount, di.getName());
                    } else {
                        setL7Title("universal.event.physical.di.agent.update.title");
                        setL7Description("universal.event.hyperv.di.universal.agent.update.text", di.getName());
                    }
                }
            } else if (CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER.equals(hypervDiscoveryItem.getConfirmReason())) {
                // Transporter reuse uses one generic key pair for hosts and clusters alike, with
                // only the item name as argument.
                setL7Title("universal.event.di.transporter.update.title");
                setL7Description("universal.event.di.transporter.update.text", di.getName());
            }
            lParam = di.getId();
            rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        } else if (di instanceof ProxmoxDiscoveryItem) {
            ProxmoxDiscoveryItem proxmoxDiscoveryItem = (ProxmoxDiscoveryItem) di;
            // Proxmox follows the Hyper-V rule and accepts only the upgrade reason, but it has no
            // later override from a stored confirm reason.
            if (!CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER.equals(confirmReason)) {
                throw new FeatureNotSupportedException();
            }
            if (proxmoxDiscoveryItem.getType().equals(ProxmoxDiscoveryItem.TYPE.HOST)) {
                setL7Title("universal.event.proxmox.di.host.agent.upgrade.title");
                setL7Description("universal.event.proxmox.di.host.agent.upgrade.text", di.getName());
            } else {
                setL7Title("universal.event.proxmox.di.cluster.agent.upgrade.title", hostCount);
                setL7Description("universal.event.proxmox.di.cluster.agent.upgrade.text", hostCount, di.getName());
            }
            lParam = di.getId();
            rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
        } else {
            // Any other discovery item class, including null, cannot produce this alarm.
            throw new FeatureNotSupportedException();
        }
    }

    // Returns the discovery item id set by the constructor.
    public Long getLParam() {
        return lParam;
    }

    // Returns the inventory type uuid of the discovery item set by the constructor.
    public Long getRParam() {
        return rParam;
    }
}
