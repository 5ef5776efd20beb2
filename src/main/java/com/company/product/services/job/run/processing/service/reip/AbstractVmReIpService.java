/*
 * Decides whether a job re-IPs a source object, loads the job's re-IP rules, picks the rule whose
 * source subnet mask and IPv4 pattern best fit an address, and builds the target address from that
 * rule. Job options are read only inside closures passed to gr, after gr.reattach on the job. Rule
 * matching and target building both work on the dot-split octets from splitIpAddress, where "*" in
 * a rule octet acts as a wildcard. Subclasses receive the alerter and resolver by injection.
 */
package com.company.product.services.job.run.processing.service.reip;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractVmReIpService {

	@Autowired
	@Qualifier(value = "AlerterJobs")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;
	
	private static final String IP_OCTET_WILD_CARD_CHARACTER = "*";

	/**
	 * Per-octet scores: a wildcard octet scores less than an exact one, so more specific rules
	 * win.
	 */
	private static final int WILD_CARD_MATCHING_POINT = 1;
	private static final int EXACT_MATCHING_POINT = 2;

	public boolean isReipEnabled(Job job, SourceObject sourceObject) throws Exception {
		
		if (sourceObject.getReipEnabled() == null || sourceObject.getReipEnabled() == false)
			return false;

		// A one-element array lets the lambda hand its result back, since captured locals must be
		// effectively final.
		Boolean[] checkResult = new Boolean[1];
		gr.read(
				() -> {
					Job innerJob = gr.reattach(job);
					JobOptions jobOptions = innerJob.getJobOptions();
					// True only for mode ALWAYS with at least one rule id listed.
					checkResult[0] = JobOptions.RE_IP_MODE.ALWAYS.equals(jobOptions.getReIpMode()) && !jobOptions.getReIpRuleVidList().isEmpty();
				});
		
		return checkResult[0];
	}
	
	public List<ReIpRule> collectReipRules(Job job) throws Exception {
		return gr.readAndReturn(
				new ExecuteAndReturnClosure() {			
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						Job innerJob = gr.reattach(job);
						// Resolves the job's rule id list into ReIpRule objects while still inside
						// the read closure.
						return (T) InventoryUtils.get(gr, innerJob.getJobOptions().getReIpRuleVidList());
					}
				});
	}	

	public ReIpRule findBestMatchingReipRule(GuestNetworkConfiguration gnc, List<ReIpRule> reIpRules) {
		return findBestMatchingReipRule(gnc.getIpAddress(), gnc.getSubnetMask(), reIpRules);
	}

	public ReIpRule findBestMatchingReipRule(String ipAddress, String subnetMask, List<ReIpRule> reIpRules) {
		int bestMatchingPoint = 0;
		ReIpRule bestCandidate = null;

		String[] ipAddressParts = splitIpAddress(ipAddress);

		for (ReIpRule reIpRule : reIpRules) {
			// if subnet mask does not match with the specified subnet mask, then this
			// re-ip rule should not be used.
			if (!subnetMask.equals(reIpRule.getSourceSubnetMask())) {
				continue;
			}

			String[] sourceIpAddressRuleParts = splitIpAddress(reIpRule.getSourceIp());

			int matchingPoint = 0;
			for (int i = 0; i < ipAddressParts.length; i++) {
				String ipAddressPart = ipAddressParts[i];
				String sourceIpAddressRulePart = sourceIpAddressRuleParts[i];
				if (ipAddressPart.equals(sourceIpAddressRulePart)) {
					// Exact match
					matchingPoint = matchingPoint + EXACT_MATCHING_POINT;
				} else if (sourceIpAddressRulePart.equals(IP_OCTET_WILD_CARD_CHARACTER)) {
					// Match with wild card *
					matchingPoint++;
				} else {
					// One of the IP address octet does not match this ReIp-rule should not be used anymore
					matchingPoint = 0;
					break;
				}
			}

			// Strict greater-than keeps the earlier rule on a tie. Null is returned when no rule
			// has the same mask and a matching pattern.
			if (matchingPoint > 0 && matchingPoint > bestMatchingPoint) {
				bestMatchingPoint = matchingPoint;
				bestCandidate = reIpRule;
			}
		}

		return bestCandidate;
	}

	public String createTargetIpAddress(String sourceIpAddress, ReIpRule reIpRule) {
		String[] sourceIpAddressParts = splitIpAddress(sourceIpAddress);
		String[] targetIpAddressRuleParts = splitIpAddress(reIpRule.getTargetIp());

		String targetIpAddress = "";
		for (int i = 0; i < targetIpAddressRuleParts.length; i++) {
			if (!targetIpAddress.isEmpty())
				targetIpAddress += ".";

			if (targetIpAddressRuleParts[i].equals(IP_OCTET_WILD_CARD_CHARACTER))
				targetIpAddress += sourceIpAddressParts[i];
			else
				targetIpAddress += targetIpAddressRuleParts[i];
		}

		return targetIpAddress;
	}	

	public static boolean isIpv4(String ipAddress) {
		return splitIpAddress(ipAddress).length == 4;
	}

	public static String[] splitIpAddress(String ipAddress) {
		// The regex dot is escaped so the address splits on a literal dot.
		return ipAddress.split("\\.");
	}	

	public static String convertPrefixLengthToSubnetMask(int prefixLength) {
		int cidr = 32 - prefixLength;
		// cidr counts host bits. Prefix 0 is handled on its own because Java masks shift distances
		// to five bits, so 1 << 32 equals 1. For prefix 24, cidr 8 gives 0xFFFFFF00, printed as
		// 255.255.255.0.
		int mask = cidr == 32 ? 0 : 0xFFFFFFFF - ((1 << cidr) - 1);
		return Integer.toString((mask >> 24) & 0xff, 10) + "." + Integer.toString((mask >> 16) & 0xff, 10) + "." + Integer.toString((mask >> 8) & 0xff, 10) + "." + Integer.toString(mask & 0xff, 10);
	}	
}
