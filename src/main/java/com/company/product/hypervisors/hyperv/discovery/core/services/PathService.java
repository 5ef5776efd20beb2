/*
 * Finds, creates and refreshes the stored folders of a Hyper-V host through GenericResolver.
 * getByNameAndHost returns a stored folder if there is one; otherwise it builds a new folder with
 * its added time and passes it to refresh. refresh opens a Hyper-V service to the folder's host,
 * queries the logical disk of a drive-letter folder, sets sizes, update time and condition, logs
 * and saves. Every failure leaves as HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the folders of Hyper-V hosts that jobs place VMs in. A folder is recorded the first time
 * it is asked for, and its capacity and free space are those of the host volume it lies on.
 */
@Service("HypervPathService")
public class PathService {

	/**
	 * The discovery alerter, which writes the "refreshed" line for each folder that refresh saves.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Used for every read and save, and handed to HypervUtils so it can build the Hyper-V service
	 * for a host.
	 */
	@Autowired
	private GenericResolver gr;

	/**
	 * Every stored folder of the host, sorted by name in ascending, case-insensitive order. Any
	 * resolver failure is wrapped.
	 */
	public List<Path> getByHost(final HypervHost host) throws HypervDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Path.class, Restriction.NAME_ASC_CI, Path.COLUMN_HOST, host);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * The stored folder with this normalized name on the host; a folder not stored yet is read
	 * from the host and recorded. A null host gives null.
	 */
	public Path getByNameAndHost(final String name, final HypervHost host) throws HypervDiscoveryServiceException {
		if (host == null || name == null) {
			return null;
		}
		try {
			// Both the name and the host must match, so the same folder name on two hosts gives
			// two records. No sort is needed because a single result is asked for.
			Path path = gr.getSingleByAttribute(Path.class, null, Path.COLUMN_NAME, name, Path.COLUMN_HOST, host);
			if (path != null) {
				return path;
			}
			path = new Path()
				.setName(name)
				.setHost(host)
				.setAdded(DatetimeUtils.getCurrentDatetime());
			// A new folder is stored only by refresh's save. If the host query fails, nothing is
			// recorded and the exception reaches the caller.
			return refresh(path);
		} catch (HypervDiscoveryServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Reads the capacity and free space of the volume the folder lies on and saves the folder.
	 * A drive folder whose volume the host does not report is marked NOT_FOUND; a share folder
	 * has no volume on the host, so its sizes stay unknown (0).
	 */
	public Path refresh(final Path path) throws HypervDiscoveryServiceException {
		try {
			// A new Hyper-V service is built on each call from the host stored on the folder.
			HypervService hypervService = HypervUtils.createHypervService(gr, path.getHost());
			long capacity = 0;
			long freeSpace = 0;
			// The condition stays NORMAL unless a drive's volume is missing. A share folder
			// therefore saves as NORMAL with capacity and free space of 0.
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			if (isOnDrive(path.getName())) {
				// The first two characters upper-cased give the DeviceID form, so "d:\VMs" queries
				// "D:".
				String drive = path.getName().substring(0, 2).toUpperCase();
				List<LogicalDisk> disks = hypervService.getConnection().query(WsmanConnection.CIMV2,
						"SELECT * FROM Win32_LogicalDisk WHERE DeviceID = " + WsmanConnection.quote(drive), LogicalDisk.class);
				if (disks.isEmpty()) {
					condition = Hierarchical.CONDITION.NOT_FOUND;
				} else {
					// Only the first matching row is read.
					LogicalDisk disk = disks.get(0);
					// A missing size is stored as 0 rather than unboxing a null Long.
					capacity = disk.Size == null ? 0 : disk.Size;
					freeSpace = disk.FreeSpace == null ? 0 : disk.FreeSpace;
				}
			}
			path.setCapacity(capacity)
				.setFreeSpace(freeSpace)
				.setUpdated(DatetimeUtils.getCurrentDatetime());
			path.setCondition(condition);
			alerter.l7info("hyperv.services.path.refreshed", path.getName(), path.toString());
			// Returns the instance the resolver saved, which callers should use instead of the
			// argument.
			return gr.save(path);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * A folder on a drive letter, such as "D:\\VMs"; a UNC share path is not.
	 */
	private static boolean isOnDrive(String name) {
		// The length check comes first, so "" or "D" cannot make charAt throw. "C:" alone counts
		// as a drive, while "\\server\share" fails because its second character is a backslash.
		return name.length() >= 2 && name.charAt(1) == ':' && Character.isLetter(name.charAt(0));
	}

	/**
	 * The Win32_LogicalDisk properties read here, in bytes.
	 */
	public static class LogicalDisk extends CIM_ManagedElement {
		/**
		 * The field names are the Win32_LogicalDisk property names as written. DeviceID is only
		 * the query's filter and is not read back here.
		 */
		private String DeviceID;
		private Long Size;
		private Long FreeSpace;
	}
}
