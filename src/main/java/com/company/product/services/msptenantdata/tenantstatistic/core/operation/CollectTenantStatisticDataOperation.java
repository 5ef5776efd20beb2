/*
 * Collects and saves tenant statistics for the tenant-data collection framework. A local tenant is
 * collected by delegating to the statistics collect service. A remote tenant is fetched through
 * the pre-load service, with a wait limit read from settings, and the remote response is mapped by
 * the static converter into the same collected-data type the local path uses. Saving is passed
 * straight to the save service. Both collect paths return a failed response instead of throwing,
 * and the bean is prototype-scoped, so each lookup gets a new instance.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.operation;

import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagement;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticsDataResponse;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.ItemStatisticsInfo;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.RepositoryStatisticsInfo;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.TenantStatisticsInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.ItemStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.RepositoryStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.math.BigInteger;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CollectTenantStatisticDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantStatisticDataOperation implements CollectTenantDataOperationIntegration {
    public static final String BEAN_NAME = "CollectTenantStatisticDataOperation";

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private CollectTenantStatisticDataService collectTenantStatisticDataService;

    @Autowired
    private SaveCollectedTenantStatisticDataService saveCollectedTenantStatisticDataService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
        // Catching Throwable, so Errors as well as exceptions, means the caller always receives a
        // response object and never sees an exception from this path.
        try {
            return collectTenantStatisticDataService.collect();
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
        try {
            // The remote target is named by the management interface's simple class name and the
            // method name as a string, so renaming either on the remote side breaks this lookup
            // without a compile error. The wait limit goes in as milliseconds, and the converter
            // runs on the remote reply.
            TenantStatisticsCollectedData collectedData = mspPreLoadService.getDataFrom(
                    TenantStatisticManagement.class.getSimpleName(),
                    "collectTenantStatisticsData",
                    request.getTenantId(),
                    getRemoteMaxWaitTime(),
                    converter);

            return TenantDataCollectResponse.finish(collectedData);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    private int getRemoteMaxWaitTime() {
        // setting is in minutes, the wait time in milliseconds
        int remoteMaxWaitMinutes = settingsService.getIntegerValue(
                "services.mt.data.collect.remote.max.wait.time.config",
                Integer.valueOf(CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME)).intValue();

        // A setting of 5 minutes gives 5 * 60000 = 300000 ms. The product is int arithmetic, so a
        // setting above 35791 minutes exceeds the int range and wraps.
        return remoteMaxWaitMinutes * 60000;
    }

    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        // Unlike the two collect methods, this call is not wrapped in a try block, so any
        // exception from the save service reaches the caller.
        return saveCollectedTenantStatisticDataService.save(request);
    }

    /**
     * The converter holds no state, so a single static instance serves every prototype instance of
     * this bean.
     */
    private static Function<CollectTenantStatisticsDataResponse, TenantStatisticsCollectedData> converter
            = new Function<CollectTenantStatisticsDataResponse, TenantStatisticsCollectedData>() {

        @Override
        public TenantStatisticsCollectedData apply(CollectTenantStatisticsDataResponse response) {
            return convertToTenantStatisticsCollectedData(response.getTenantStatisticsInfo());
        }

        private TenantStatisticsCollectedData convertToTenantStatisticsCollectedData(TenantStatisticsInfo info) {
            // The constructor is positional, taking tenant, inventory, transporter, repository,
            // job and other statistics, then the running activity count. Swapping two item
            // arguments would still compile but would put counts under the wrong category.
            return new TenantStatisticsCollectedData(
                    convertToItemStatistics(info.getTenantStatistics()),
                    convertToItemStatistics(info.getInventoryStatistics()),
                    convertToItemStatistics(info.getTransporterStatistics()),
                    convertToRepositoryStatistics(info.getRepositoryStatistics()),
                    convertToItemStatistics(info.getJobStatistics()),
                    convertToItemStatistics(info.getOtherStatistics()),
                    info.getRunningActivityCount());
        }

        private ItemStatistics convertToItemStatistics(ItemStatisticsInfo info) {
            return new ItemStatistics(info.getCount(), info.getErrorCount(), info.getWarningCount(), info.getTotalIssues());
        }

        private RepositoryStatistics convertToRepositoryStatistics(RepositoryStatisticsInfo info) {
            // Beyond the four issue counts, the remote info supplies total and used storage. The
            // last two BigInteger arguments are always passed as zero and are not read from the
            // remote info.
            return new RepositoryStatistics(
                    info.getCount(), info.getErrorCount(), info.getWarningCount(), info.getTotalIssues(),
                    info.getTotalStorage(), info.getUsedStorage(), BigInteger.valueOf(0), BigInteger.valueOf(0));
        }
    };
}
