/*
 * Supplies NetApp figures to product usage reporting. Only storage device data is filled, with the
 * count of NetApp discovery items and the sum of their volume counts. The other hooks leave their
 * data unchanged.
 */
package com.company.product.hypervisors.netapp.productusage;

import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.StorageDeviceData;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * NetApp customization of product usage
 */
@Component
public class NetAppProductUsageIntegration implements ProductUsageIntegration
{
	@Autowired
	private GenericResolver gr;

	@Override
	public void updateDiscoveredInventoryData(final DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException
	{
	}

	@Override
	public void updateInventoryData(final InventoryData inventoryData) throws ProductUsageServiceException
	{
	}

	@Override
	public void updateTenantInventoryData(final TenantInventoryData tenantInventoryData) throws ProductUsageServiceException
	{
	}

	@Override
	public void updateStorageDeviceData(final StorageDeviceData storageDeviceData) throws ProductUsageServiceException
	{
		try
		{
			long noOfNetAppDevices = 0;
			long noOfNetAppVolumes = 0;

			// Loads every stored NetApp discovery item; each item is one device.
			final List<NetAppDiscoveryItem> netAppDiscoveryItems = gr.getAll(NetAppDiscoveryItem.class);

			// A null or empty result leaves both counters at zero, and those zeros are still
			// written.
			if (netAppDiscoveryItems != null && !netAppDiscoveryItems.isEmpty())
			{
				// Get number of Volumes
				noOfNetAppDevices = netAppDiscoveryItems.size();
				// The volume total is the sum of each item's own volume count. For example, two
				// items with 3 and 5 volumes report 2 devices and 8 volumes.
				for (NetAppDiscoveryItem di : netAppDiscoveryItems)
				{
					noOfNetAppVolumes += di.getVolumeCount();
				}
			}

			storageDeviceData
					.setNoOfNetAppDevices(noOfNetAppDevices)
					.setNoOfNetAppVolumes(noOfNetAppVolumes)
			;

		}
		catch (Throwable t)
		{
			// Any failure, including one from the setters, reaches the caller as a
			// ProductUsageServiceException wrapping the cause.
			throw new ProductUsageServiceException(t);
		}
	}

	@Override
	public void setDefaultStatisticInfo(final JobInfo jobInfo) throws ProductUsageServiceException
	{

	}
}
