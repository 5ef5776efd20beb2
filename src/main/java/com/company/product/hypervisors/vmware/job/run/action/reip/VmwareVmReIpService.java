package com.company.product.hypervisors.vmware.job.run.action.reip;

import com.company.product.hypervisors.shared.vmware.guest.GuestOperationService;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StreamUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.GuestStackInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * VMware specific re-ip service
 */
@Service
public class VmwareVmReIpService extends AbstractVmReIpService {

	@Autowired private GuestOperationService guestOperationService;

	private final static List<String> VALID_IP_ADDRESS_ORIGINS = CollectionUtils.arl("manual", "dhcp");

	public List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) throws Exception {

		// create service instance
		try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {

			// results container
			List<GuestNetworkConfiguration> gncs = new ArrayList<>();

			// get vmware vm and guest info entry
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
			GuestInfo guestInfo = vmwareVm.getGuest();

			// get guest network interfaces and guest stack settings and build output
			GuestNicInfo[] guestNicInfo = guestInfo.getNet();
			GuestStackInfo[] guestStackInfo = guestInfo.getIpStack();

			// Counts only NICs that yield a configuration, because it is incremented in setIndex
			// after the skips. It is also used to pick the matching IP stack entry.
			int index = 0;
			if (guestNicInfo != null) {
				for (GuestNicInfo gni : guestNicInfo) {

					// ignore nic without mac address
					if (gni.getMacAddress() == null) continue;

					// The MAC address serves as both the id and the MAC of the configuration.
					String id = gni.getMacAddress();
					String macAddress = gni.getMacAddress();

					String ipAddress = null;
					String subnetMask = null;
					String defaultGateway = null;
					String primaryDns = null;
					String secondaryDns = null;
					String dnsSuffix = null;

					// ignore nic without reported ip addresses
					if (gni.getIpConfig() == null || gni.getIpConfig().getIpAddress() == null) continue;

					// assign first valid (IPv4) ip address
					for (NetIpConfigInfoIpAddress netIpConfigInfoIpAddress : gni.getIpConfig().getIpAddress()) {
						// The first address that is IPv4 and has origin manual, dhcp or no origin
						// wins. Later addresses on the same NIC are ignored.
						if (isIpv4(netIpConfigInfoIpAddress.getIpAddress()) && isValidIpAddressOrigin(netIpConfigInfoIpAddress.getOrigin())) {
							ipAddress = netIpConfigInfoIpAddress.getIpAddress();
							subnetMask = convertPrefixLengthToSubnetMask(netIpConfigInfoIpAddress.getPrefixLength());
							break;
						}
					}

					// ignore if ip address cannot be assigned
					if (ipAddress == null) continue;

					// get corresponding guest stack info (if any)
					GuestStackInfo correspondingGuestStackInfo = (guestStackInfo != null && guestStackInfo.length > 0) ? (guestStackInfo.length > index ? guestStackInfo[index] : guestStackInfo[0]) : null;

					// determine if dhcp is enabled
					boolean dhcpEnabled = (gni.getIpConfig().getDhcp() != null) ? gni.getIpConfig().getDhcp().getIpv4().isEnable() : (correspondingGuestStackInfo != null && correspondingGuestStackInfo.getDnsConfig().isDhcp());

					// The NIC's own DNS config takes precedence. Otherwise the stack entry at the
					// same index is used, or the first entry if there are fewer stacks than
					// accepted NICs. With neither, the list is empty. Only the first two servers
					// are kept, so a third is dropped.
					String[] dnsServers = (gni.getDnsConfig() != null) ? gni.getDnsConfig().getIpAddress() : ((correspondingGuestStackInfo != null) ? correspondingGuestStackInfo.getDnsConfig().getIpAddress() : new String[0]);
					if (dnsServers == null) dnsServers = new String[0];
					if (dnsServers.length > 0) primaryDns = dnsServers[0];
					if (dnsServers.length > 1) secondaryDns = dnsServers[1];

					GuestNetworkConfiguration gnc = new GuestNetworkConfiguration()
						.setId(id).setIndex(index++).setMacAddress(macAddress).setIpAddress(ipAddress)
						.setSubnetMask(subnetMask).setDefaultGateway(defaultGateway).setPrimaryDns(primaryDns)
						.setSecondaryDns(secondaryDns).setDnsSuffix(dnsSuffix).setDhcpEnabled(dhcpEnabled);

					gncs.add(gnc);
				}
			}

			return gncs;
		}
	}

	public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception {

		// DHCP is decided from the NIC's IPv4 DHCP config if present, otherwise from the stack's
		// DNS dhcp flag. A NIC with neither counts as static.
		return collectGuestNetworkConfigurations(vm).stream().filter(c -> !c.getDhcpEnabled()).collect(Collectors.toList());
	}

	public GuestProgramExecutionResponse configureGuestNetworkConfiguration(VirtualMachine vm, Credential credential, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {

		// create service instance
		try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {

			// get vmware vm and guest info entry
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);

			// get vm guest id to determine which platform vm is running
			String guestId = vmwareVm.getGuest().getGuestId();
			// Decides the script extension, the guest folder and whether chmod runs.
			boolean isWindows = isWindows(vmwareVm.getGuest());

			// try to get specific (if available) or default script resource name
			String scriptFileName = getNetworkConfigurationScriptFileName(guestId, isWindows);

			// path (inside guest) to store network configuration script
			String folderInGuest = getFolderInGuest(isWindows);
			// The folder ends with a separator, so the path is a plain concatenation. The folder
			// is created before the upload, which writes into it.
			String pathInGuest = getPathInGuest(scriptFileName, isWindows);

			// create folder in guest with Guest Operations
			guestOperationService.createFolder(vm, credential, folderInGuest);

			// get network configuration script resource
			try (InputStream inputStream = getNetworkConfigurationScriptResource(scriptFileName)) {

				// upload file with Guest Operations
				guestOperationService.uploadFile(vm, credential, inputStream, pathInGuest);
			}

			// make the script executable
			if (!isWindows) {
				// On Linux the uploaded script has no extension. It must be made executable before
				// it can be started directly as the program.
				guestOperationService.startProgramInGuest(vm, credential, "/bin/chmod", "+x " + pathInGuest, null);
			}

			// build arguments for network configuration script
			String arguments = buildArguments(gnc, reIpRule);

			// run script with guest operations
			GuestProgramExecutionResponse response = guestOperationService.startProgramInGuestAndGetOutput(vm, credential, pathInGuest, arguments, null);

			// remove folder in guest with Guest Operations
			guestOperationService.deleteFolder(vm, credential, folderInGuest);

			// log script output
			alerter.l7info("vmware.services.jobrunner.job.action.reip.script.output", new Object[] { response.getOutput() });

			return response;
		}
	}

	/**
	 * Builds arguments-to-pass to script where required parameters are passed:
	 * mac, ipAddress, subnetMask, defaultGateway, primaryDns,
	 * secondaryDns, dnsSuffix
	 *
	 * @param gnc - the GuestNetworkConfiguration
	 * @param reIpRule - the ReIpRule
	 *
	 * @return arguments-to-pass to script
	 */
	private String buildArguments(GuestNetworkConfiguration gnc, ReIpRule reIpRule) {

		String targetIpAddress = createTargetIpAddress(gnc.getIpAddress(), reIpRule);
		// Only the IP address is derived from the original; the MAC comes from the NIC. Mask,
		// gateway, DNS and suffix come solely from the rule.
		return buildArguments(gnc.getMacAddress(), targetIpAddress, reIpRule.getTargetSubnetMask(), reIpRule.getDefaultGateway(), reIpRule.getPrimaryDns(), reIpRule.getSecondaryDns(), reIpRule.getDnsSuffix());
	}

	private String buildArguments(String macAddress, String ipAddress, String subnetMask, String defaultGateway, String primaryDns, String secondaryDns, String dnsSuffix) {
		return MessageFormat.format("{0} static {1} {2} {3} static {4} {5} {6}", macAddress, ipAddress, subnetMask,
			defaultGateway == null ? "\"\"" : defaultGateway, primaryDns == null ? "\"\"" : primaryDns, secondaryDns == null ? "\"\"" : secondaryDns, dnsSuffix == null ? "\"\"" : dnsSuffix);
	}

	private InputStream getNetworkConfigurationScriptResource(String scriptFileName) {

		String scriptResource = getScriptResource(scriptFileName);
		return StreamUtils.getResourceAsStream(scriptResource);
	}

	private String getNetworkConfigurationScriptFileName(String guestId, boolean isWindows) {

		// constant - script file name prefix
		String scriptPrefix = "setVmGuestNetworkInterface";

		// try to use specific script version (version-specific script-file-name ends with: _guestId.extension)
		// if such resource does not exist then use default (version-unspecific script-file-name ends with: _(windows|rhel|sles|centos|ubuntu|debian|linux)Guest.extension)

		String extension = isWindows ? ".bat" : "";
		// For example, guestId rhel8_64Guest gives setVmGuestNetworkInterface_rhel8_64Guest, and
		// Windows guests get a .bat suffix.
		String scriptFileName = MessageFormat.format("{0}_{1}{2}", scriptPrefix, guestId, extension);

		String scriptResource = getScriptResource(scriptFileName);
		if (!CommonUtils.existResource(scriptResource)) {

			// get default guest id
			guestId = getDefaultGuestId(guestId, isWindows);

			// build version-unspecific script-file-name
			scriptFileName = MessageFormat.format("{0}_{1}{2}", scriptPrefix, guestId, extension);
		}

		return scriptFileName;
	}

	private String getDefaultGuestId(String guestId, boolean isWindows) {

		String defaultGuestId;
		if (isWindows) {
			defaultGuestId = "windowsGuest";
		} else {
			// Lowercased only for the prefix match. Anything not matching a listed prefix falls
			// back to linuxGuest. The fallback name is returned without checking that its resource
			// exists.
			guestId = guestId.toLowerCase();
			if (guestId.startsWith("rhel")) {
				defaultGuestId = "rhelGuest";
			} else if (guestId.startsWith("sles")) {
				defaultGuestId = "slesGuest";
			} else if (guestId.startsWith("centos")) {
				defaultGuestId = "centosGuest";
			} else if (guestId.startsWith("ubuntu")) {
				defaultGuestId = "ubuntuGuest";
			} else if (guestId.startsWith("debian")) {
				defaultGuestId = "debianGuest";
			} else {
				defaultGuestId = "linuxGuest";
			}
		}
		return defaultGuestId;
	}

	private String getScriptResource(String scriptFileName) {

		// The existence check and the stream lookup both use this path, so they must stay in step.
		return "vmware/" + scriptFileName;
	}

	private String getPathInGuest(String scriptFileName, boolean isWindows) {

		return getFolderInGuest(isWindows) + scriptFileName;
	}

	private String getFolderInGuest(boolean isWindows) {

		// return linux or windows directory (depending on vm platform)
		return isWindows ? "c:\\acme_network_config\\" : "/tmp/acme_network_config/";
	}

	private static boolean isWindows(GuestInfo guestInfo) {
		return VmwareUtils.isWindowsPlatform(guestInfo.getGuestId());
	}

	private static boolean isValidIpAddressOrigin(String origin) {
		// A null origin is accepted as valid.
		return origin == null || VALID_IP_ADDRESS_ORIGINS.contains(origin);
	}
}
