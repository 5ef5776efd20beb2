/*
 * Holds the fixed values for the Backblaze integration. These are the discovery item type set, the
 * account authorization endpoint, the property names for the S3 API url, bucket restrictions and
 * capabilities, the list of account capabilities, the table names, and the TYPE enum that gives
 * each entity type a name, a value and a numeric id.
 */
package com.company.product.hypervisors.backblaze.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Constants related to backblaze api
 */
public class BackblazeConstants {

    /**
     * Holds one entry, the name of BACKBLAZE_DISCOVERY_ITEM, which is the same text as its value.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeName());

    /**
     * backblaze api url for account authentication
     */
    public static final String AUTH_ACCOUNT_ENDPOINT = "https://api.backblazeb2.com/b2api/v2/b2_authorize_account";

    /**
     * Property name for s3 api url
     */
    public static final String S3_API_URL_PROPERTY = "s3ApiUrl";

    /**
     * Property name for s3 bucket allowed
     */
    public static final String S3_API_ALLOWED_PROPERTY = "allowed";

    /**
     * Property name for s3 bucket capabilities
     */
    public static final String S3_API_CAPABILITIES_PROPERTY = "capabilities";

    /**
     * Property name for s3 bucket name
     */
    public static final String S3_API_BUCKET_NAME_PROPERTY = "bucketName";

    /**
     * List of backblaze account capabilities
     */
    public static final List<String> ACCOUNT_CAPABILITIES = Arrays.asList(
            "listBuckets",
            "readBuckets",
            "readBucketEncryption",
            "listFiles",
            "readFiles",
            "shareFiles",
            "deleteFiles",
            "writeBucketEncryption",
            "writeFiles");

    /**
     * Table names for discovery items, their state info and buckets.
     */
    public static final String TABLE_DISCOVERY_ITEM = "backblaze_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "backblaze_DiscoveryItemsStateInfo";
    public static final String TABLE_BUCKET = "backblaze_Bucket";

    /**
     * Each constant's value matches its declared name, so getValue, toString and getTypeName all
     * return the same text.
     */
    public enum TYPE implements HasTypeId {
        BACKBLAZE_DISCOVERY_ITEM("BACKBLAZE_DISCOVERY_ITEM"),
        BACKBLAZE_BUCKET("BACKBLAZE_BUCKET");

        private String value;

        TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * Overloads equals with a String parameter, so it compares against the value text and
         * leaves the enum's Object equality unchanged.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Searches all constants linearly by exact, case-sensitive value; an unknown or null
         * argument returns null.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val: TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The numeric id is the value's 32-bit String hash widened to long, so it is stable
            // for a given value but can be negative.
            return (long)this.value.hashCode();
        }

        @Override
        public String getTypeName() {
            // Returns the constant's declared name rather than the value field.
            return this.name();
        }

    }

}
