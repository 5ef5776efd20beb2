/*
 * Carries the inputs of one transporter upgrade as a mutable bean whose setters return this. That
 * lets a request be built in one chained expression, as the generic integration does. Every field
 * stays null until set.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class UpgradeTransporterRequest {
	private TransporterHost transporterHost;
	private ProgressListener progressListener;
	/**
	 * The generic integration fills this from the host's deployment info rather than from the
	 * caller's request.
	 */
	private TransporterHost proxyTransporterHost;
	/**
	 * The generic integration's upgrade does not read this; it builds its inner request without
	 * it.
	 */
	private EntranceCredentials entranceCredentials;
	/**
	 * A null mode is not TRY_UPGRADE_OUTDATED, so the generic integration rethrows deployment
	 * failures for it.
	 */
	private DiscoverTransporterRequest.UPGRADE_MODE upgradeMode;

	public DiscoverTransporterRequest.UPGRADE_MODE getUpgradeMode() {
		return upgradeMode;
	}

	public UpgradeTransporterRequest setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE upgradeMode) {
		this.upgradeMode = upgradeMode;
		return this;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}

	public UpgradeTransporterRequest setTransporterHost(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
		return this;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public UpgradeTransporterRequest setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	public TransporterHost getProxyTransporterHost() {
		return proxyTransporterHost;
	}

	public UpgradeTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
		this.proxyTransporterHost = proxyTransporterHost;
		return this;
	}

	public EntranceCredentials getEntranceCredentials() {
		return entranceCredentials;
	}

	public UpgradeTransporterRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
		this.entranceCredentials = entranceCredentials;
		return this;
	}
}
