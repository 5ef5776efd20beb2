/*
 * Stand-in for the VMware PluginImpl of the maker's plugin controller library, which no registry
 * serves. It is also the universal plugin (backup repositories, transporters, tape, backup
 * export). Real-time replication is served by RealtimeReplicationServiceImpl; the other services
 * need the maker's transporters and stand in as described in AbstractPluginImpl.
 */
package com.nakivo.nbr.controller.vmware;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.nakivo.nbr.controller.AbstractPluginImpl;
import com.nakivo.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;

public class PluginImpl extends AbstractPluginImpl implements VmwarePlugin, UniversalPlugin, SupportsVolatileObjectProcessing {

	public PluginImpl() {
		super("VMware");
	}

	/** The client of the real-time replication endpoint the request names (none for a null request). */
	@Override
	public RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request) {
		if (request == null) {
			return new RealtimeReplicationServiceImpl(null, null, null);
		}
		return new RealtimeReplicationServiceImpl(
				new RealtimeReplicationHostInfo(request.getHost(), request.getPort(), request.getPreSharedKey(), request.getFingerprint()),
				request.getHostDetector(), request.getUuid());
	}

	@Override
	public EsxManagementService getEsxManagementService() {
		return unavailable(EsxManagementService.class);
	}

	@Override
	public JobService getJobService() {
		return unavailable(JobService.class);
	}

	@Override
	public RepositoryService getBackupRepositoryService() {
		return unavailable(RepositoryService.class);
	}

	@Override
	public TransporterService getTransporterService() {
		return unavailable(TransporterService.class);
	}

	@Override
	public TapeService getTapeService() {
		return unavailable(TapeService.class);
	}

	@Override
	public ExportBackupService getExportBackupService() {
		return unavailable(ExportBackupService.class);
	}
}
