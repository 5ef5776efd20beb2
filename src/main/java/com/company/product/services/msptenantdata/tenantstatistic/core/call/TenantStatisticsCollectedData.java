/*
 * Carries one tenant's collected statistics: a running activity count plus per-area ItemStatistics
 * objects. The repository area is typed as RepositoryStatistics so that storage sizes travel with
 * it. The two constructors fill different sets of areas, and the remaining areas stay at their
 * defaults until chained Lombok setters fill them.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.call;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSingle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class TenantStatisticsCollectedData implements TenantDataCollectedSingle {

	/**
	 * This field is primitive, so it reads 0 when the second constructor is used, while any
	 * statistics field that is not set stays null.
	 */
	private int runningActivityCount;
	private ItemStatistics jobStatistics;
	private ItemStatistics otherStatistics;

	private ItemStatistics tenantStatistics;
	private ItemStatistics inventoryStatistics;
	private ItemStatistics transporterStatistics;
	private RepositoryStatistics repositoryStatistics;
	private ItemStatistics monitoringStatistics;
	private ItemStatistics licensingStatistics;
	private ItemStatistics authStatistics;
	private ItemStatistics autoUpdateStatistics;
	private ItemStatistics multiTenancyStatistics;
	private ItemStatistics externalDatabaseStatistics;

	/**
	 * Fills the tenant, inventory, transporter, repository, job and other areas plus the activity
	 * count. The monitoring, licensing, auth, auto-update, multi-tenancy and external-database
	 * fields stay null until they are set.
	 */
	public TenantStatisticsCollectedData(ItemStatistics tenantStatistics, ItemStatistics inventoryStatistics, ItemStatistics transporterStatistics, RepositoryStatistics repositoryStatistics, ItemStatistics jobStatistics, ItemStatistics otherStatistics, int runningActivityCount) {
		this.tenantStatistics = tenantStatistics;
		this.inventoryStatistics = inventoryStatistics;
		this.transporterStatistics = transporterStatistics;
		this.repositoryStatistics = repositoryStatistics;
		this.jobStatistics = jobStatistics;
		this.otherStatistics = otherStatistics;
		this.runningActivityCount = runningActivityCount;
	}

	/**
	 * Fills every area except tenant and job, which stay null, and leaves runningActivityCount at
	 * 0. The parameter order differs from the first constructor, with inventory first here, so
	 * check argument positions when calling it.
	 */
	public TenantStatisticsCollectedData(ItemStatistics inventoryStatistics, ItemStatistics transporterStatistics, RepositoryStatistics repositoryStatistics, ItemStatistics monitoringStatistics, ItemStatistics licensingStatistics, ItemStatistics authStatistics, ItemStatistics autoUpdateStatistics,
										 ItemStatistics multiTenancyStatistics, ItemStatistics externalDatabaseStatistics, ItemStatistics otherStatistics) {
		this.inventoryStatistics = inventoryStatistics;
		this.transporterStatistics = transporterStatistics;
		this.repositoryStatistics = repositoryStatistics;
		this.monitoringStatistics = monitoringStatistics;
		this.licensingStatistics = licensingStatistics;
		this.authStatistics = authStatistics;
		this.autoUpdateStatistics = autoUpdateStatistics;
		this.multiTenancyStatistics = multiTenancyStatistics;
		this.externalDatabaseStatistics = externalDatabaseStatistics;
		this.otherStatistics = otherStatistics;
	}

	@Override
	public String toString() {
		// Lists the eight areas from tenant to auto-update. Each nested object prints through its
		// own toString, and an unset area prints as "null".
		return "TenantStatisticsCollectedData{" +
				"tenantStatistics=" + tenantStatistics +
				", inventoryStatistics=" + inventoryStatistics +
				", transporterStatistics=" + transporterStatistics +
				", repositoryStatistics=" + repositoryStatistics +
				", monitoringStatistics=" + monitoringStatistics +
				", licensingStatistics=" + licensingStatistics +
				", authStatistics=" + authStatistics +
				", autoUpdateStatistics=" + autoUpdateStatistics +
				'}';
	}

}
