/*
 * Checks whether a transporter host can reach an NFS or CIFS share and reports the outcome as a
 * ConnectionCheckingResponse, either connected or not connected with readable reason text. run
 * hands straight to checkShareConnection, which rejects other folder types and gets the export
 * backup service from a newly created universal plugin. It then copies the host's settings and
 * runtime keys into a TransporterHostInfo, adds proxy details when the host has a proxy
 * transporter, and asks the plugin to test the share. A GenericException from that test becomes a
 * not-connected response; every other throwable, including the unsupported folder case, reaches
 * the caller wrapped in ExportBackupServiceException.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckConnectionOperation {
	@Autowired
	private PluginService pluginService;

	/**
	 * Receives the share-test errors and reasons; together with alerterDump it also backs the
	 * plugin log service built for each check.
	 */
	@Autowired
	@Qualifier("AlerterFlr")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * Resolver handed to the host when looking up its proxy transporter.
	 */
	@Autowired
	protected GenericResolver gr;


	/**
	 * The export type only shapes the failure reason text; it does not change how the share is
	 * tested.
	 */
	public ConnectionCheckingResponse run(final TransporterHost transporterHost, PluginFolder folder, ExportBackupConstants.EXPORT_TYPE exportType) throws ExportBackupServiceException {
		return checkShareConnection(transporterHost, folder, exportType);
	}

	private ConnectionCheckingResponse checkShareConnection(TransporterHost transporterHost, PluginFolder folder, ExportBackupConstants.EXPORT_TYPE exportType) throws ExportBackupServiceException {
		try {
			// Only NFS and CIFS folders can be tested; the FeatureNotSupportedException thrown
			// here is caught by the outer catch and reaches the caller wrapped in
			// ExportBackupServiceException.
			if (!(folder instanceof PluginNfsFolder) && !(folder instanceof PluginCifsFolder)) throw new FeatureNotSupportedException();
			ExportBackupService exportBackupServicePlugin = getPluginExportBackupService();

			// Arguments are positional and must follow the TransporterHostInfo constructor order;
			// the key, fingerprint and uuid come from the host's runtime info.
			TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
					transporterHost.getName(),
					transporterHost.getHostBaseOnActiveDirectConnect(),
					transporterHost.getPort(),
					transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
					transporterHost.getLoadFactor(),
					DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
					transporterHost.getRuntimeInfo().getKeyInBytes(),
					transporterHost.getRuntimeInfo().getFingerprintInBytes(),
					Boolean.valueOf(transporterHost.getIsProxyTransporter()).booleanValue(),
					transporterHost.getPublicIp(),
					transporterHost.getPublicPort(),
					transporterHost.getRuntimeInfo().getUuid(),
					transporterHost.isActiveDirectConnect(),
					transporterHost.getInternalPort()
			);

			// A null result means no proxy transporter, and the info is sent without proxy
			// details.
			TransporterHost proxyTransporterHost = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
			if(proxyTransporterHost != null) {
				transporterHostInfo.setTransporterHostProxyInfo(proxyTransporterHost.toTransporterHostProxyInfo());
			}

			// Only a GenericException from the test is turned into a not-connected response;
			// anything else falls through to the outer catch.
			try {
				exportBackupServicePlugin.testShareConnection(transporterHostInfo, folder);
				return new ConnectionCheckingResponse().setConnected(true);
			} catch (GenericException e) {
				// The type check at the top guarantees one of the two folder types, so any folder
				// that is not NFS is reported as CIFS.
				final String reason = ExportBackupUtils.getReasonTextByErrorCode(e, transporterHost.getName(), folder.getPath(),
						                                                         folder instanceof PluginNfsFolder ? ExportBackupConstants.LOCATION.NFS : ExportBackupConstants.LOCATION.CIFS,
						                                                         transporterHost.isLinuxTransporter(),
																				 exportType);
				// Both the exception and the readable reason are logged before the reason is
				// returned to the caller.
				alerter.error(e);
				alerter.error(reason);
				return new ConnectionCheckingResponse().setConnected(false).setReason(reason);
			}
		} catch (Throwable t) {
			throw new ExportBackupServiceException(t);
		}
	}

	/**
	 * Each call builds a new log service and plugin instance; the cast expects the UNIVERSAL
	 * plugin type to yield a UniversalPlugin.
	 */
	private ExportBackupService getPluginExportBackupService() throws PluginServiceException{
		PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
		UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
		return plugin.getExportBackupService();
	}
}
