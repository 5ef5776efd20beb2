/*
 * Stand-in for the VirtualMountSessionImpl of the maker's plugin controller library, which no
 * registry serves: a session that mounts the disks of a recovery point from a backup repository
 * on a transporter (as iSCSI targets) and keeps what it prepared and mounted, so that close() can
 * undo it. Preparing, mounting and opening are done by the transporters over the maker's
 * transporter protocol, which is not part of this stand-in: they fail with a GenericException.
 */
package com.nakivo.nbr.controller.backup.virtualmount;

import java.util.ArrayList;
import java.util.List;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.misc.GenericException;

public class VirtualMountSessionImpl implements VirtualMountSession {

	private final PluginBackupRepository repository;
	private final String backupUuid;
	private final String savepointUuid;
	private final TransporterHostInfo source;
	private TransporterHostInfo destination;
	private String portal;
	private final List<String> portals = new ArrayList<>();
	private final List<String> targetsPrepared = new ArrayList<>();
	private final List<String> targetsMounted = new ArrayList<>();

	public VirtualMountSessionImpl(PluginBackupRepository repository, String backupUuid, String savepointUuid,
			TransporterHostInfo source, TransporterHostInfo destination) {
		this.repository = repository;
		this.backupUuid = backupUuid;
		this.savepointUuid = savepointUuid;
		this.source = source;
		this.destination = destination;
	}

	@Override
	public VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException {
		throw unavailable("prepare");
	}

	@Override
	public VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException {
		throw unavailable("mount");
	}

	@Override
	public VirtualMountOpenResult open(VirtualMountOpenRequest request) throws GenericException {
		throw unavailable("open");
	}

	/** Forgets the targets and portals of the session; nothing was set up on a transporter. */
	@Override
	public void close() {
		targetsMounted.clear();
		targetsPrepared.clear();
		portals.clear();
		portal = null;
	}

	private GenericException unavailable(String action) {
		return new GenericException("cannot " + action + " the disks of recovery point " + savepointUuid
				+ ": the transporter protocol is not available");
	}

	@Override
	public PluginBackupRepository getRepository() {
		return repository;
	}

	@Override
	public String getBackupUuid() {
		return backupUuid;
	}

	@Override
	public String getSavepointUuid() {
		return savepointUuid;
	}

	@Override
	public TransporterHostInfo getSource() {
		return source;
	}

	@Override
	public TransporterHostInfo getDestination() {
		return destination;
	}

	@Override
	public void setDestination(TransporterHostInfo destination) {
		this.destination = destination;
	}

	@Override
	public String getPortal() {
		return portal;
	}

	/** Takes the portal of an earlier session, so that close() undoes what that one set up. */
	public void setPortal(String portal) {
		this.portal = portal;
	}

	@Override
	public List<String> getPortals() {
		return portals;
	}

	public void setPortals(List<String> portals) {
		replace(this.portals, portals);
	}

	public void setTargetsPrepared(List<String> targetsPrepared) {
		replace(this.targetsPrepared, targetsPrepared);
	}

	public void setTargetsMounted(List<String> targetsMounted) {
		replace(this.targetsMounted, targetsMounted);
	}

	private static void replace(List<String> list, List<String> values) {
		list.clear();
		if (values != null) {
			list.addAll(values);
		}
	}

	@Override
	public List<String> getTargetsPrepared() {
		return targetsPrepared;
	}

	@Override
	public List<String> getTargetsMounted() {
		return targetsMounted;
	}
}
