/*
 * Carries the options for discovering a transporter host, optionally through a proxy host, as an
 * asynchronous request. Callers build it empty and fill it with chained setters; unset fields keep
 * the defaults declared below.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoverTransporterRequest extends AsyncSupportedRequest {

    private TransporterHost transporterHost;
    /**
     * Defaults to NONE, so no upgrade is pending unless a caller sets another mode.
     */
    private UPGRADE_MODE upgradeMode = UPGRADE_MODE.NONE;
    private boolean useKeyForTransporter = false;
    private boolean acceptAllCertificateForTransporter = false;
    private boolean injectKeyIfNotExist = false;
    private String vid;
    private String jobUuid;
    private TransporterHost proxyTransporterHost;
    private boolean isForceUpgrade;

    public enum UPGRADE_MODE {
        NONE,
        MUST_UPGRADE_OUTDATED,
        TRY_UPGRADE_OUTDATED;


        /**
         * True for both upgrade modes and false only for NONE.
         */
        public boolean upgradeIsPending(){
            return MUST_UPGRADE_OUTDATED == this || TRY_UPGRADE_OUTDATED == this;
        }

    }

}
