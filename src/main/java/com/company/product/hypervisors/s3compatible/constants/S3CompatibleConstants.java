/*
 * Holds shared constants for the S3-compatible integration: a default region from the AWS SDK,
 * string names grouped under TABLE_, fixed region lists for two providers, and two enums. TYPE
 * pairs each constant with a string value, finds a constant by that value and derives a numeric id
 * from it. DISCOVERY_ITEMS is built from TYPE when the class initialises.
 */
package com.company.product.hypervisors.s3compatible.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import software.amazon.awssdk.regions.Region;

public class S3CompatibleConstants {
    /**
     * Built through getTypeName, which returns the constant's name rather than its value; for
     * S3_COMPATIBLE_DISCOVERY_ITEM both are the same string, so the set holds that one string.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils
            .set(TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeName());

    /**
     * Region.US_WEST_2.id() yields the SDK id string us-west-2.
     */
    public static final String DEFAULT_REGION = Region.US_WEST_2.id();
    public static final String DEFAULT_REGION_OLD = "US";

    public static final String TABLE_DISCOVERY_ITEM = "s3Compatible_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "s3Compatible_DiscoveryItemsStateInfo";
    public static final String TABLE_DISCOVERY_ITEM_REGION = "s3Compatible_DiscoveryItemsRegions";
    public static final String TABLE_DISCOVERY_ITEM_REGION_PREVIOUS = "s3Compatible_DiscoveryItemsRegionsPrevious";

    public static final String TABLE_REGION = "s3Compatible_Regions";
    public static final String TABLE_BUCKET = "s3Compatible_Bucket";

    /**
     * Arrays.asList gives a fixed-size list, so set works but add or remove throws
     * UnsupportedOperationException; final only fixes the reference.
     */
    public final static List<String> SEAGATE_REGIONS = Arrays.asList(
            "us-east-1",
            "us-east-2",
            "us-west-1",
            "us-central-1",
            "us-central-2",
            "eu-west-1",
            "ap-southeast-1");

    public final static List<String> SYNOLOGYC2_REGIONS = Arrays.asList("eu",
            "us",
            "tw");


    public enum TYPE implements HasTypeId {
        S3_COMPATIBLE_DISCOVERY_ITEM("S3_COMPATIBLE_DISCOVERY_ITEM"),
        S3_COMPATIBLE_BUCKET("S3_COMPATIBLE_BUCKET"),
        S3_COMPATIBLE_REGION("S3_COMPATIBLE_REGION");

        private String value;

        @Override
        public String toString(){
            return value;
        }

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * Overloads Object.equals rather than overriding it: this compares the stored value with a
         * string and returns false for null, while calls with an Object argument still use enum
         * identity.
         */
        public boolean equals(String value1) {
            return value.equals(value1);
        }

        /**
         * Linear scan over the three constants that returns null when nothing matches, including a
         * null argument, so callers must check the result.
         */
        public static S3CompatibleConstants.TYPE getByValue(String type) {
            for (S3CompatibleConstants.TYPE t : values()) {
                if (t.getValue().equals(type)) {
                    return t;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // Widens String.hashCode of the value to long, so the id depends only on the value
            // text, stays within int range and may be negative.
            return (long) (value.hashCode());
        }

        @Override
        public String getTypeName() {
            // Returns the enum name, not value, so changing a value string alters getValue,
            // getByValue and getTypeUuid but not this or DISCOVERY_ITEMS.
            return this.name();
        }
    }

    public enum DOMAIN_S3_COMPATIBLE {
        SYNOLOGYC2("synologyc2"),
        SEAGATE("lyvecloud.seagate");
        private String value;
        DOMAIN_S3_COMPATIBLE(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }
}
