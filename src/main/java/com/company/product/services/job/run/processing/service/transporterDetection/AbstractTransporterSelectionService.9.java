package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import java.util.List;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

// Helper methods that choose transporters and data paths: checking settings-driven skip flags,
// filtering hosts by pool membership, and trimming sorted data paths by a cost threshold or percentage.
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter               alerter;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    protected boolean shouldSkipManualTransporterDataPathValidation() {
        final boolean value = this.settingsService.getBooleanValue("system.job.skip.manual.transporter.data.path.validation", false);
        if (value) {
            alerter.l7info("services.transporter.selection.skip.manual.transporter.data.path.validation", new Object[0]);
        }
        return value;
    }

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
        return this.eventRenderingService.describe(activity, hvType, sourceVid);
    }

    @SuppressWarnings("unchecked")
    private Pair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer> getTransporterDataPathCostVariation() {

        // Settings are read inside a RunAsClosure run as system.
        return (Pair) new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {

                // Enum valueOf throws IllegalArgumentException if the stored option does not match
                // a constant name exactly.
                final CommonConstants.TRANSPORTER_VARIATION_MODE mode = CommonConstants.TRANSPORTER_VARIATION_MODE.valueOf(
                        AbstractTransporterSelectionService.this.settingsService.getStringValue("system.transporter.load.path.cost.variation.option", CommonConstants.TRANSPORTER_VARIATION_MODE.PERCENTAGE.name())
                );
                // The mode decides which setting is read: threshold defaults to 50, percent to 10.
                final Integer value = CommonConstants.TRANSPORTER_VARIATION_MODE.THRESHOLD.equals(mode)
                        ? AbstractTransporterSelectionService.this.settingsService.getIntegerValue("system.transporter.load.path.cost.variation.threshold", 50)
                        : AbstractTransporterSelectionService.this.settingsService.getIntegerValue("system.transporter.load.path.cost.variation.percent", 10);
                return (T) new ImmutablePair<CommonConstants.TRANSPORTER_VARIATION_MODE, Integer>(mode, value);
            }

        }.runAsSystemNoException();
    }


    /**
     * This is true only when a pool is set and the host is neither a repository transporter nor a
     * pool member. Without a pool it is always false.
     */
    protected boolean isTransporterNotInPoolOrBelongsToRepository(final JobOptions options, final TransporterHost transporterHost, final Set<String> repositoryTransporterVids) {
        if (options.getTransporterPool() != null) {
            if (!repositoryTransporterVids.contains(InventoryTypeService.toVid(transporterHost))) {
                if (!transporterHost.belongsToPool(options.getTransporterPool().getId())) {
                    alerter.l7info("services.transporter.selection.transporter.skip2", new Object[]{transporterHost.getName()});
                    return true;
                }
            }
        }
        return false;
    }


    protected boolean getUseSingleTransporterWithSAN(final JobOptions options) {
        final boolean value = this.settingsService.getBooleanValue("system.transporter.use.single.with.san", false);
        // This is logged whenever the setting is on, even if mode or type then makes the result
        // false.
        if (value) {
            alerter.l7info("services.transporter.selection.transporter.single.with.san", new Object[0]);
        }
        return value && JobOptions.TRANSPORTER_MODE.SAN == options.getTransporterMode() && JobOptions.TRANSPORTER_TYPE.AUTO == options.getTransporterType();
    }

    // Keep paths up to, but not including, the first one whose cost exceeds the threshold;
    // if the cheapest already exceeds it, only that one is kept.
    private List<DataPath> getPathsByThreshold(final List<DataPath> sortedPath, final float threshold) {

        alerter.l7info("services.transporter.selection.vm.found3.threshold", new Object[]{threshold});

        // The result is never empty. For threshold 50, costs [30, 45, 60] give [30, 45] and costs
        // [70, 80] give [70].
        if (sortedPath.get(0).getCost() > threshold) {
            alerter.l7info("services.transporter.selection.vm.empty4.exceeded.threshold", new Object[]{threshold});
            return sortedPath.subList(0, 1);
        }
        for (int i = 1; i < sortedPath.size(); ++i) {
            if (sortedPath.get(i).getCost() > threshold) {
                // subList returns a view backed by the caller's list, not a copy.
                return sortedPath.subList(0, i);
            }
        }
        return sortedPath;
    }

    // Keep paths whose cost is within the given percentage of the cheapest cost.
    private List<DataPath> getPathsByPercentage(final List<DataPath> paths, final float percentage) {

        // The cheapest path's cost sets the allowance, e.g. best cost 200 at 10 percent gives
        // limitDiff 20, so paths costing up to 220 stay. Math.abs keeps the allowance non-negative
        // when the best cost is negative.
        final float limitDiff = Math.abs(paths.get(0).getCost() * percentage / 100.0F);
        final float bestCost = paths.get(0).getCost();

        alerter.l7info("services.transporter.selection.vm.found3.percentage", new Object[]{bestCost, limitDiff, percentage});

        // Paths must be sorted by ascending cost and non-empty, since get(0) throws on an empty
        // list. Only the first path over the limit matters; everything after it is dropped.
        for (int i = 1; i < paths.size(); ++i) {
            final float costDiff = paths.get(i).getCost() - bestCost;
            if (costDiff > limitDiff) {
                return paths.subList(0, i);
            }
        }
        return paths;
    }

}
