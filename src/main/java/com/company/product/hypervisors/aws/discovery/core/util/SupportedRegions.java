/*
 * Declares the fixed set of AWS regions that discovery works with, each tagged with a partition
 * type and EC2/S3 support flags, plus a default region id for each partition. The list is built
 * once, when the class loads, from SDK Region constants. SupportedRegion entries expose only
 * getters.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem.TYPE;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import software.amazon.awssdk.regions.Region;

public class SupportedRegions {
	/**
	 * 33 entries are NORMAL, two are US_GOVCLOUD and two are CHINA_BEIJING. Every entry uses the
	 * Region overload of create, so each has EC2 and S3 support set to true and takes the SDK
	 * region id as its name; for example, Region.EU_WEST_1 becomes "eu-west-1".
	 */
	public static List<SupportedRegion> supportedRegionList = CollectionUtils.arl(SupportedRegion.create(TYPE.NORMAL, Region.AP_NORTHEAST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_NORTHEAST_2),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_NORTHEAST_3),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTHEAST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTHEAST_2),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTHEAST_3),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTHEAST_4),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTHEAST_5),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTHEAST_7),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTH_1),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_SOUTH_2),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_EAST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.AP_EAST_2),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_CENTRAL_1),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_CENTRAL_2),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_WEST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_WEST_2),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_WEST_3),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_NORTH_1),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_SOUTH_1),
			SupportedRegion.create(TYPE.NORMAL, Region.EU_SOUTH_2),
			SupportedRegion.create(TYPE.NORMAL, Region.SA_EAST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.US_EAST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.US_EAST_2),
			SupportedRegion.create(TYPE.NORMAL, Region.US_WEST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.US_WEST_2),
			SupportedRegion.create(TYPE.NORMAL, Region.MX_CENTRAL_1),
			SupportedRegion.create(TYPE.NORMAL, Region.CA_CENTRAL_1),
			SupportedRegion.create(TYPE.NORMAL, Region.CA_WEST_1),
			SupportedRegion.create(TYPE.NORMAL, Region.ME_CENTRAL_1),
			SupportedRegion.create(TYPE.NORMAL, Region.ME_SOUTH_1),
			SupportedRegion.create(TYPE.NORMAL, Region.AF_SOUTH_1),
			SupportedRegion.create(TYPE.NORMAL, Region.IL_CENTRAL_1),
			SupportedRegion.create(TYPE.US_GOVCLOUD, Region.US_GOV_WEST_1),
			SupportedRegion.create(TYPE.US_GOVCLOUD, Region.US_GOV_EAST_1),
			SupportedRegion.create(TYPE.CHINA_BEIJING, Region.CN_NORTH_1),
			SupportedRegion.create(TYPE.CHINA_BEIJING, Region.CN_NORTHWEST_1));
	
	/**
	 * Each default below is the id string of a region that also appears in the list with the
	 * matching type: US_WEST_2 and US_EAST_1 as NORMAL, US_GOV_WEST_1 as US_GOVCLOUD, and
	 * CN_NORTH_1 as CHINA_BEIJING.
	 */
	public static final String DEFAULT_AWS_REGION = Region.US_WEST_2.id();
	
	public static final String DEFAULT_S3_REGION = Region.US_EAST_1.id();
	
	public static final String DEFAULT_AWS_GOV_CLOUD_REGION = Region.US_GOV_WEST_1.id();
	
	public static final String DEFAULT_AWS_CHINA_BEIJING_CLOUD_REGION = Region.CN_NORTH_1.id();
	
	/**
	 * Value object for one list entry; it has no setters, so its fields keep the values given at
	 * creation.
	 */
	public static class SupportedRegion{
		private TYPE type;
		private String name;
		private boolean isEc2Supported;
		private boolean isS3Supported;
		
		/**
		 * Uses r.id() as the name and marks both services as supported.
		 */
		public static SupportedRegion create(TYPE t, Region r) {
			return new SupportedRegion(t, r.id(), true, true);
		}
		
		/**
		 * Unlike the Region overload, lets the caller choose the name and both support flags
		 * freely.
		 */
		public static SupportedRegion create(TYPE t, String r, boolean ec2Support, boolean isS3Support) {
			return new SupportedRegion(t, r, ec2Support, isS3Support);
		}
		
		/**
		 * Private, so entries can be built only through the two create factories.
		 */
		private SupportedRegion(TYPE t, String name, boolean ec2Supported, boolean s3Supported) {
			this.type = t;
			this.name = name;
			this.isEc2Supported = ec2Supported;
			this.isS3Supported = s3Supported;
		}
		
		public TYPE getType() {
			return type;
		}
		
		public String getName() {
			return name;
		}
		
		public boolean isEc2Supported() {
			return isEc2Supported;
		}
		
		public boolean isS3Supported() {
			return isS3Supported;
		}
	}
}
