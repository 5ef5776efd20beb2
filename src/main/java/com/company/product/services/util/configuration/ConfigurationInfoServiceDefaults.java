/*
 * At startup of the master tenant, works out what kind of local host this is and, unless it is one
 * of the listed appliance types, looks up the instance id over HTTP and stores it in settings. A
 * boolean setting can turn off this update. Every failure is reported to the alerter, and
 * checkAndStoreMetadata catches Throwable, so enabling the tenant does not fail because of this
 * lookup.
 */
package com.company.product.services.util.configuration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.net.HttpUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationInfoServiceDefaults implements TenantLifecycleAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {

        // Other enable events, such as a non-master tenant or a non-startup enable, do nothing.
        if (request.isStartup() && request.isMasterTenant()) {
            checkAndStoreMetadata();
        }
    }

    private void checkAndStoreMetadata() {

        try {

            OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();

            // The listed NAS and board types log an info message and skip the HTTP probe entirely.
            switch (localHostType) {

                case WD_NAS:
                case QNAP_NAS:
                case SYNOLOGY_NAS:
                case ASUSTOR_NAS:
                case NETGEAR_NAS:
                case NEC_HYDRASTOR:
                case RASPBERRY:
                    alerter.l7info("services.conf.info.no.aws2", localHostType);
                    break;
                default:
                    detectEc2InstanceId();
                    break;
            }

        } catch (Throwable t) {

            alerter.error(t);
        }
    }


    private void detectEc2InstanceId() {

        try {

            // Defaults to false when the setting is absent, so the lookup runs unless it has been
            // turned off explicitly.
            final boolean disableUpdate = settingsService.getBooleanValue("system.metadata.disable.ec2.instance.id.update", false);
            if (disableUpdate) {

                alerter.l7info("services.conf.info.no.aws3", "system.metadata.disable.ec2.instance.id.update");
                return;
            }

            String localEc2InstanceId = getLocalEc2InstanceId();
            // When no id is found, nothing is written and any previously stored value stays as it
            // was.
            if (localEc2InstanceId != null) {
                settingsService.setValue("system.metadata.ec2.instance.id", localEc2InstanceId);
            }

        } catch (SettingServiceException e) {

            alerter.error(e);
        }
    }

    private String getLocalEc2InstanceId() {

        String ec2InstanceId = null;
        try {

            // Uses the connect and read timeouts from CommonConstants; any IOException, such as a
            // failed connection, is logged at info level and leaves the result null.
            String contentString = HttpUtils.readHtmlPage("http://169.254.169.254/latest/meta-data/instance-id", CommonConstants.AMAZON_EC2_INSTANCE_ID_META_DATA_CONNECT_TIMEOUT, CommonConstants.AMAZON_EC2_INSTANCE_ID_META_DATA_READ_TIMEOUT);
            // Content that does not start with "i-" is ignored, so the method returns null for it.
            if (contentString.startsWith("i-")) {
                ec2InstanceId = contentString;
            }
        } catch (IOException e) {

            alerter.l7info("services.conf.info.no.aws", e.getLocalizedMessage());
        }

        return ec2InstanceId;
    }
}
