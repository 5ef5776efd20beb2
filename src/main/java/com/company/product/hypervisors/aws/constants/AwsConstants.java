/*
 * Holds the fixed data that the AWS hypervisor code works from. It has an enum of AWS object kinds
 * that converts between a stored string value, a numeric id and the constant name, plus two small
 * enums for storage kind and CPU architecture. It also has sets that sort object kinds into VMs,
 * disks, discovery items and networks, and table-name strings. The rest is virtualization
 * defaults, instance-type prefix rules, slot counts and indexes for two target-array layouts, a
 * per-instance-type table of cpu, memory and nic counts, and a list of instance type names. The
 * outer class has no methods, and every field is static final and set once during class
 * initialization, in textual order.
 */
package com.company.product.hypervisors.aws.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but an instance would
 * carry no state because every field is static. String and int fields set from literals, such as
 * the TABLE_ names and the JO_ and JS_ indexes, are compile-time constants. Other classes copy
 * these in when they are compiled, so changing one means rebuilding the classes that use it.
 * Fields set by a method call, such as HV_TYPE_STR, the name sets and the instance-type
 * collections, are read at run time, and the first read loads this class.
 */
public class AwsConstants {
    /**
     * Taken from CommonConstants.HvType.AWS when this class initializes rather than written as a
     * literal, so it matches that enum's value. By construction
     * HV_TYPE_STR.equals(HV_TYPE.getValue()) is true, and the two fields name the same hypervisor
     * type in string and enum form. Being the result of a call, it is not a compile-time constant
     * and is not copied into other classes.
     */
    public static final String HV_TYPE_STR = CommonConstants.HvType.AWS.getValue();
    /**
     * Enum form of the same hypervisor type. Comparing enum constants with == is exact and cannot
     * be thrown off by spelling or letter case, whereas the string form has to be compared with
     * equals.
     */
    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.AWS;

    public static enum TYPE implements HasTypeId {
        /**
         * First constant, ordinal 0. Ordinals follow declaration order, so inserting or reordering
         * constants changes ordinal() and the order of values(), which is also the order
         * getByValue scans. Its name is the only entry in DISCOVERY_ITEMS.
         */
        AWS_DISCOVERY_ITEM("AWS_DISCOVERY_ITEM"),
        /**
         * Reachable by value through getByValue("AWS_REGION"). It belongs to none of the four name
         * sets in this class, so VMS, VIRTUAL_DISKS, DISCOVERY_ITEMS and NETWORKS all report false
         * for its name.
         */
        AWS_REGION("AWS_REGION"),
        AWS_KEY_PAIR("AWS_KEY_PAIR"),
        AWS_AVAILABILITY_ZONE("AWS_AVAILABILITY_ZONE"),
        AWS_SECURITY_GROUP("AWS_SECURITY_GROUP"),
        /**
         * Its name is one of the two entries in VMS. Its value is a prefix of
         * AWS_EC2INSTANCE_SNAPSHOT's value. That does not affect getByValue, which compares whole
         * strings with equals, but any code that tests values with startsWith or contains would
         * match both constants.
         */
        AWS_EC2INSTANCE("AWS_EC2INSTANCE"),
        /**
         * Kept apart from AWS_EC2INSTANCE: getByValue("AWS_EC2INSTANCE_SNAPSHOT") returns this
         * constant and not the instance one. Its name is not in VMS, so a VMS membership test that
         * accepts an instance rejects this kind.
         */
        AWS_EC2INSTANCE_SNAPSHOT("AWS_EC2INSTANCE_SNAPSHOT"),
        /**
         * Its name is the only member of VIRTUAL_DISKS, so that set answers true for this kind
         * alone.
         */
        AWS_VOLUME("AWS_VOLUME"),
        AWS_NETWORK_INTERFACE("AWS_NETWORK_INTERFACE"),
        AWS_VPC("AWS_VPC"),
        /**
         * Its name is the only member of NETWORKS. The neighbouring AWS_VPC and
         * AWS_NETWORK_INTERFACE kinds are not in that set.
         */
        AWS_SUBNET("AWS_SUBNET"),
        /**
         * Grouped with AWS_EC2INSTANCE in VMS, so a VMS membership test treats this kind the same
         * as AWS_EC2INSTANCE.
         */
        AWS_AMI("AWS_AMI"),
        /**
         * Like every constant here, its value matches its identifier exactly, including the _PHY
         * suffix. getByValue needs the full text "AWS_BACKUP_OBJECT_PHY", and the shorter
         * "AWS_BACKUP_OBJECT" returns null.
         */
        AWS_BACKUP_OBJECT_PHY("AWS_BACKUP_OBJECT_PHY"),
        AWS_TAG("AWS_TAG"),
        /**
         * Last constant, ordinal 14, so values() has length 15. The semicolon closes the constant
         * list and is required before the field and methods that follow.
         */
        AWS_BUCKET("AWS_BUCKET");

        /**
         * Package-private and not final. Every accessor below reads this field directly, so
         * getValue, toString, equals(String), getByValue and getTypeUuid all depend on it keeping
         * the string the constructor stored.
         */
        String value;

        /**
         * Enum constructors are implicitly private, so values can only come from the constant list
         * above. Each constant passes its own string here exactly once, while TYPE is being
         * initialized.
         */
        TYPE(String value) {
            this.value = value;
        }

        /**
         * Returns the stored value instead of Enum's default name(). String concatenation,
         * String.valueOf and logging all go through this method, so they print the value. Today
         * that is the same text as the name for every constant.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Implements the HasTypeId accessor that getByValue compares against. The round trip
         * getByValue(t.getValue()) == t holds for every constant because the 15 value strings are
         * all distinct, so this is the text to persist when a TYPE must be recovered later.
         */
        @Override
        public String getValue() {
            return value;
        }

        /**
         * Overloads Object.equals instead of overriding it, so the compiler picks this method only
         * when the argument's static type is String. For example, AWS_VPC.equals("AWS_VPC") is
         * true. The same text held in a variable typed Object calls Enum.equals instead, which
         * compares identity and returns false. The string check is exact and case-sensitive.
         */
        public boolean equals(String val) {
            // The value is never null for any declared constant, so this cannot throw. A null val
            // gives false because String.equals(null) is false.
            return value.equals(val);
        }

        /**
         * Linear lookup from stored text back to a constant. It walks values() in declaration
         * order and returns the first constant whose value equals t, and returns null when none
         * does. Because the values are distinct, at most one constant can match. TYPE.valueOf
         * would instead match on the name and throw IllegalArgumentException for unknown text.
         */
        public static TYPE getByValue(String t) {
            // values() returns a fresh copy of the constant array on each call, so every lookup
            // allocates one 15-element array before scanning it.
            for (TYPE val : TYPE.values()) {
                // The call is made on the constant's value, not on t, so a null t is never
                // dereferenced and simply matches nothing. The match is case-sensitive: "aws_vpc"
                // does not find AWS_VPC.
                if (val.getValue().equals(t))
                    return val;
            }
            // Reached when no value equals t, including for null and empty input. Callers receive
            // null rather than an exception and must check for it before use.
            return null;
        }

        /**
         * The id is derived from the value, not stored. String.hashCode is fixed by the Java
         * specification as s[0]*31^(n-1) + ... + s[n-1] in int arithmetic, so the id is the same
         * on every JVM and every run. For the two-character string "ab" the formula gives 97*31 +
         * 98 = 3105.
         */
        @Override
        public Long getTypeUuid() {
            // The int hash is widened to long after it is computed. The result therefore stays
            // within the int range, and it is negative whenever the int sum wraps past
            // Integer.MAX_VALUE during hashing.
            return (long) value.hashCode();
        }

        /**
         * name() is final in java.lang.Enum and returns the identifier as declared. This result
         * therefore follows the constant's spelling even if its value string were ever changed.
         * VMS, VIRTUAL_DISKS, DISCOVERY_ITEMS and NETWORKS are built from this method, so their
         * members are names, not values.
         */
        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * Plain enum with no stored text. name() and valueOf use the exact identifiers EBS and
     * EBS_SNAPSHOT, and their ordinals are 0 and 1 in declaration order.
     */
    public enum STORAGE_TYPE {
        EBS,
        /**
         * A separate constant, not a variant of EBS: EBS_SNAPSHOT == EBS is false, and a switch
         * over STORAGE_TYPE has to list both to cover every case.
         */
        EBS_SNAPSHOT
    }

    /**
     * The identifiers are lower-case, so name() yields "x86_64" and "arm64" directly with no value
     * field. valueOf is case-sensitive, so "ARM64" or "X86_64" throws IllegalArgumentException.
     */
    public enum ARCHITECTURE {
        x86_64,
        /**
         * Ordinal 1. Adding a constant before it would shift that ordinal and reorder values().
         */
        arm64
    }

    /**
     * Built by calling getTypeName on TYPE constants, which forces TYPE to initialize first. TYPE
     * never refers back to this outer class, so the two initializations cannot wait on each other.
     * Membership is by constant name: contains("AWS_EC2INSTANCE") and contains("AWS_AMI") are
     * true, and contains("AWS_EC2INSTANCE_SNAPSHOT") is false.
     */
    public static final Set<String> VMS = CollectionUtils.set(TYPE.AWS_EC2INSTANCE.getTypeName(), TYPE.AWS_AMI.getTypeName());
    /**
     * A one-member set holding "AWS_VOLUME". Passing t.getTypeName() or t.name() for a TYPE t
     * tests membership by the same text the set was built from.
     */
    public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.AWS_VOLUME.getTypeName());
    /**
     * A one-member set holding "AWS_DISCOVERY_ITEM", built the same way as VMS, from the constant
     * name.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.AWS_DISCOVERY_ITEM.getTypeName());
    /**
     * A one-member set holding "AWS_SUBNET". The names of AWS_VPC, AWS_NETWORK_INTERFACE and
     * AWS_SECURITY_GROUP all test false against it.
     */
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.AWS_SUBNET.getTypeName());

    /**
     * The TABLE_ strings are literals typed out by hand, not built from TYPE, so renaming a TYPE
     * constant leaves them unchanged. Each one begins with aws_ followed by a mixed-case name, and
     * a Java String.equals comparison against them is case-sensitive.
     */
    public static final String TABLE_DISCOVERY_ITEM = "aws_DiscoveryItems";
    /**
     * The literal is TABLE_DISCOVERY_ITEM's literal plus the suffix StateInfo, so a text search
     * for aws_DiscoveryItems finds this literal as well.
     */
    public static final String TABLE_DISCOVERY_ITEM_STATE = "aws_DiscoveryItemsStateInfo";
    /**
     * The literal adds the suffix Regions to the discovery item name. It is a different string
     * from TABLE_REGION's aws_Regions.
     */
    public static final String TABLE_DISCOVERY_ITEM_REGION = "aws_DiscoveryItemsRegions";
    /**
     * Differs from TABLE_DISCOVERY_ITEM_REGION only by the trailing Previous, so a search for the
     * shorter literal also hits this one, and a prefix test would match both.
     */
    public static final String TABLE_DISCOVERY_ITEM_REGION_PREVIOUS = "aws_DiscoveryItemsRegionsPrevious";
    /**
     * aws_Regions is one of three literals containing Regions, the others being
     * aws_DiscoveryItemsRegions and aws_DiscoveryItemsRegionsPrevious.
     */
    public static final String TABLE_REGION = "aws_Regions";

    /**
     * The literal uses the plural form aws_Ec2Instances, while TABLE_AMI, TABLE_IP_ADDRESS and
     * TABLE_BUCKET use singular literals. The constant name is therefore no guide to the exact
     * text.
     */
    public static final String TABLE_EC2INSTANCE = "aws_Ec2Instances";
    /**
     * A general tag name, aws_Tags. TABLE_EC2INSTANCE_TAG is a different literal,
     * aws_Ec2InstanceTags, not a prefix or suffix form of this one.
     */
    public static final String TABLE_TAG = "aws_Tags";
    /**
     * A separate string from TABLE_TAG. Each of the several aws_Ec2Instance… literals in this
     * class is a distinct name and must be used exactly as written.
     */
    public static final String TABLE_EC2INSTANCE_TAG = "aws_Ec2InstanceTags";
    /**
     * The literal is the singular aws_Ami, unlike the plural aws_Ec2Instances, so exact-text
     * comparisons need the singular form.
     */
    public static final String TABLE_AMI = "aws_Ami";
    /**
     * The literal aws_Ec2InstanceOriginalInfo shares the prefix aws_Ec2Instance with the other
     * instance-related literals, so a startsWith test on that prefix matches all of them.
     */
    public static final String TABLE_EC2INSTANCE_ORIGINAL_INFO = "aws_Ec2InstanceOriginalInfo";
    /**
     * Plural literal aws_Ec2InstanceSecurityGroups. It is separate from TABLE_SECURITY_GROUP's
     * aws_SecurityGroups, although that literal is its tail.
     */
    public static final String TABLE_EC2INSTANCE_SECURITY_GROUP = "aws_Ec2InstanceSecurityGroups";
    /**
     * Plural literal aws_Volumes, matching the AWS_VOLUME kind in name only; nothing in this class
     * links the two.
     */
    public static final String TABLE_VOLUME = "aws_Volumes";
    /**
     * Plural literal aws_NetworkInterfaces. No name set here groups the AWS_NETWORK_INTERFACE kind
     * with anything.
     */
    public static final String TABLE_NETWORK_INTERFACE = "aws_NetworkInterfaces";
    /**
     * Plural literal aws_Vpcs, with only the first letter capitalized, so the text differs from
     * the upper-case VPC in the identifier.
     */
    public static final String TABLE_VPC = "aws_Vpcs";
    /**
     * Plural literal aws_Subnets. The matching kind name, AWS_SUBNET, is the one member of
     * NETWORKS.
     */
    public static final String TABLE_SUBNET = "aws_Subnets";
    /**
     * Plural literal aws_SecurityGroups. It is a suffix of TABLE_EC2INSTANCE_SECURITY_GROUP's
     * literal, so an endsWith test would match both.
     */
    public static final String TABLE_SECURITY_GROUP = "aws_SecurityGroups";

    /**
     * Plural literal aws_AvailabilityZones, unrelated in code to the JO_AZ_INDEX and JS_AZ_INDEX
     * slot numbers further down.
     */
    public static final String TABLE_AVAILABILITY_ZONE = "aws_AvailabilityZones";
    /**
     * The constant name is plural (TABLE_KEY_PAIRS), unlike most TABLE_ names; its literal is
     * aws_KeyPairs.
     */
    public static final String TABLE_KEY_PAIRS = "aws_KeyPairs";
    /**
     * The literal is aws_RemoteNodesDeploymentInfo and is spelled differently from the constant's
     * name, so searches for uses should go by the literal text as well as the constant.
     */
    public static final String TABLE_RNODES_DEPLOYMENT_INFO = "aws_RemoteNodesDeploymentInfo";
    /**
     * Singular literal aws_IpAddress. It does not end in s like most of the others.
     */
    public static final String TABLE_IP_ADDRESS = "aws_IpAddress";
    /**
     * Singular literal aws_Bucket, while its TYPE counterpart is AWS_BUCKET. Only the constant
     * name ties them together.
     */
    public static final String TABLE_BUCKET = "aws_Bucket";
    /**
     * Not a table name, despite sitting among them: the literal has no aws_ prefix and contains a
     * space, "AWS storage". Code that treats every aws_-prefixed constant as a table will not pick
     * this one up.
     */
    public static final String STORAGE_TYPE_REPORT = "AWS storage";

    /**
     * The literal aws_EncryptionSettings does not echo the constant name TABLE_KMS_KEY, so a
     * search by either one alone misses the other.
     */
    public static final String TABLE_KMS_KEY = "aws_EncryptionSettings";

    // hypervisor info
    public static final String PV = "paravirtual";
    /**
     * PV and HVM are lower-case literals. String.equals is case-sensitive, so text such as "HVM"
     * or "Paravirtual" matches neither unless it is compared with equalsIgnoreCase or lower-cased
     * first.
     */
    public static final String HVM = "hvm";

    /**
     * Lower-case literal. A value such as "Windows" equals it only through equalsIgnoreCase or
     * after lower-casing.
     */
    public static final String PLATFORM_WINDOWS = "windows";

    /**
     * t3.micro begins with "t3", which appears in both HVM_ONLY_INSTANCE_TYPE_PREFIXES and
     * VPC_ONLY_INSTANCE_TYPE_PREFIXES. It has a row in INSTANCE_TYPE_INFORMATION (cpu 2, memory
     * 1024, nic 2) and is listed in NITRO_BASED_INSTANCE_TYPES, so every collection in this class
     * that mentions its family agrees on it.
     */
    public static final String DEFAULT_HVM_INSTANCE_TYPE = "t3.micro";
    /**
     * t1.micro begins with "t1", which is in PV_ONLY_INSTANCE_TYPE_PREFIXES and in neither the
     * HVM-only nor the VPC-only list. Its row in INSTANCE_TYPE_INFORMATION is cpu 1, memory 627,
     * nic 2, and it is absent from NITRO_BASED_INSTANCE_TYPES.
     */
    public static final String DEFAULT_PV_INSTANCE_TYPE = "t1.micro";

    /**
     * Twelve prefixes, none of which also appears in PV_ONLY_INSTANCE_TYPE_PREFIXES, and the four
     * VPC-only prefixes are all among them. cc1 and cg1 have no keys in INSTANCE_TYPE_INFORMATION,
     * so they only affect type names outside that table. The entries are bare prefixes without the
     * dot: a startsWith test with "t3" accepts "t3.micro" and also "t3a.micro", while comparing
     * the text before the first dot keeps the two apart. The list comes from Arrays.asList, so its
     * size is fixed and add or remove throw UnsupportedOperationException.
     */
    public static final List<String> HVM_ONLY_INSTANCE_TYPE_PREFIXES = Arrays.asList(
            "t2", "t3", "m4",
            "c4",
            "cc2", "cc1",
            "g2", "cg1",
            "r3", "cr1",
            "d2",
            "i2"
    );

    /**
     * Four prefixes. Each has rows in INSTANCE_TYPE_INFORMATION (t1.micro, the c1, m1 and m2
     * sizes), and none of those rows is in NITRO_BASED_INSTANCE_TYPES. No other key in that table
     * begins with t1, m1, c1 or m2, so a startsWith test with these prefixes picks up only these
     * families. Like the other prefix lists it is fixed-size.
     */
    public static final List<String> PV_ONLY_INSTANCE_TYPE_PREFIXES = Arrays.asList(
            "t1",
            "m1",
            "c1",
            "m2"
    );

    /**
     * t2, t3, m4 and c4 are a subset of HVM_ONLY_INSTANCE_TYPE_PREFIXES, so any type matching here
     * also matches that list. DEFAULT_HVM_INSTANCE_TYPE matches both lists, and
     * DEFAULT_PV_INSTANCE_TYPE matches neither.
     */
    public static final List<String> VPC_ONLY_INSTANCE_TYPE_PREFIXES = Arrays.asList(
            "t2", "t3", "m4",
            "c4"
    );

    /**
     * Slot count for the JO_ layout. The five JO_ indexes take the values 0 to 4 with none
     * repeated, so an array of length JO_TARGET_COUNT has exactly one slot per index. Adding an
     * index without raising this count puts the new index outside the array.
     */
    public static final int JO_TARGET_COUNT = 5;
    /**
     * JO_VPC_INDEX is 0, but JS_VPC_INDEX is 1. An array laid out by the JO_ names read with a JS_
     * index silently returns the neighbouring slot, here the one at JO_SUBNET_INDEX.
     */
    public static final int JO_VPC_INDEX = 0;
    public static final int JO_SUBNET_INDEX = 1;
    /**
     * Third JO_ slot, 2, one below its JS_ counterpart JS_AZ_INDEX (3).
     */
    public static final int JO_AZ_INDEX = 2;
    public static final int JO_SG_INDEX = 3;
    /**
     * Highest JO_ index, 4, equal to JO_TARGET_COUNT - 1. The same name in the JS_ layout is 5,
     * which in a five-slot array would throw ArrayIndexOutOfBoundsException.
     */
    public static final int JO_KP_INDEX = 4;

    /**
     * Six slots. JS_LU_INDEX takes slot 0, and each of the other five names sits one place higher
     * than its JO_ counterpart: JO_SUBNET_INDEX 1 becomes JS_SUBNET_INDEX 2, and JO_KP_INDEX 4
     * becomes JS_KP_INDEX 5. Hence JS index = JO index + 1 for every shared name, and
     * JS_TARGET_COUNT = JO_TARGET_COUNT + 1.
     */
    public static final int JS_TARGET_COUNT = 6;
    /**
     * The only JS_ slot with no JO_ counterpart. Being index 0, it is also the one JS_ index that
     * fits an array sized by REPLICATION_JS_TARGET_COUNT.
     */
    public static final int JS_LU_INDEX = 0;
    public static final int JS_VPC_INDEX = 1;
    /**
     * Slot 2 here against slot 1 for JO_SUBNET_INDEX, keeping the one-place shift that JS_LU_INDEX
     * introduces at slot 0.
     */
    public static final int JS_SUBNET_INDEX = 2;
    public static final int JS_AZ_INDEX = 3;
    public static final int JS_SG_INDEX = 4;
    /**
     * Last JS_ index, equal to JS_TARGET_COUNT - 1. The six JS_ values 0 to 5 are all distinct.
     */
    public static final int JS_KP_INDEX = 5;

    /**
     * A one-slot count. Only index 0 is valid in an array of this length, and among the JS_ names
     * that is JS_LU_INDEX. JS_VPC_INDEX (1) or any higher JS_ index would throw
     * ArrayIndexOutOfBoundsException on such an array.
     */
    public static final int REPLICATION_JS_TARGET_COUNT = 1;
    /**
     * Defined as JS_TARGET_COUNT rather than the literal 6, so it follows any change to that
     * count. Both are constant expressions, so the value 6 is still fixed at compile time and
     * copied into the classes that use it.
     */
    public static final int REPLICA_FAILOVER_JS_TARGET_COUNT = JS_TARGET_COUNT;

    /**
     * Maps an instance type name to a three-key map of "cpu", "memory" and "nic" Integer counts,
     * passed to CollectionUtils.map as alternating key and value arguments. For example,
     * get("m5.large") gives cpu 2, memory 8192, nic 3. Under the java.util.Map contract get
     * returns null for a type with no row, so chaining .get("cpu") on that result throws
     * NullPointerException. Row order is not fully alphabetical (the g6 and r8g rows, for
     * instance), which keyed lookup does not depend on. The largest values are cpu 896, memory
     * 33554432 and nic 80, all well inside int range.
     */
    public static final Map<String, Map<String, Integer>> INSTANCE_TYPE_INFORMATION = CollectionUtils.map(
            "a1.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "a1.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "a1.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "a1.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "a1.metal", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "a1.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c1.medium", CollectionUtils.map("cpu", 2, "memory", 1740, "nic", 2),
            "c1.xlarge", CollectionUtils.map("cpu", 8, "memory", 7168, "nic", 4),
            "c3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 15360, "nic", 4),
            "c3.4xlarge", CollectionUtils.map("cpu", 16, "memory", 30720, "nic", 8),
            "c3.8xlarge", CollectionUtils.map("cpu", 32, "memory", 61440, "nic", 8),
            "c3.large", CollectionUtils.map("cpu", 2, "memory", 3840, "nic", 3),
            "c3.xlarge", CollectionUtils.map("cpu", 4, "memory", 7680, "nic", 4),
            "c4.2xlarge", CollectionUtils.map("cpu", 8, "memory", 15360, "nic", 4),
            "c4.4xlarge", CollectionUtils.map("cpu", 16, "memory", 30720, "nic", 8),
            "c4.8xlarge", CollectionUtils.map("cpu", 36, "memory", 61440, "nic", 8),
            "c4.large", CollectionUtils.map("cpu", 2, "memory", 3840, "nic", 3),
            "c4.xlarge", CollectionUtils.map("cpu", 4, "memory", 7680, "nic", 4),
            "c5.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c5.18xlarge", CollectionUtils.map("cpu", 72, "memory", 147456, "nic", 15),
            "c5.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c5.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c5.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c5.9xlarge", CollectionUtils.map("cpu", 36, "memory", 73728, "nic", 8),
            "c5.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c5.metal", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c5.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c5a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c5a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c5a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c5a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c5a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c5a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c5a.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c5a.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c5ad.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c5ad.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c5ad.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c5ad.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c5ad.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c5ad.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c5ad.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c5ad.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c5d.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c5d.18xlarge", CollectionUtils.map("cpu", 72, "memory", 147456, "nic", 15),
            "c5d.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c5d.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c5d.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c5d.9xlarge", CollectionUtils.map("cpu", 36, "memory", 73728, "nic", 8),
            "c5d.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c5d.metal", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c5d.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c5n.18xlarge", CollectionUtils.map("cpu", 72, "memory", 196608, "nic", 15),
            "c5n.2xlarge", CollectionUtils.map("cpu", 8, "memory", 21504, "nic", 4),
            "c5n.4xlarge", CollectionUtils.map("cpu", 16, "memory", 43008, "nic", 8),
            "c5n.9xlarge", CollectionUtils.map("cpu", 36, "memory", 98304, "nic", 8),
            "c5n.large", CollectionUtils.map("cpu", 2, "memory", 5376, "nic", 3),
            "c5n.metal", CollectionUtils.map("cpu", 72, "memory", 196608, "nic", 15),
            "c5n.xlarge", CollectionUtils.map("cpu", 4, "memory", 10752, "nic", 4),
            "c6a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c6a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6a.32xlarge", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 15),
            "c6a.48xlarge", CollectionUtils.map("cpu", 192, "memory", 393216, "nic", 15),
            "c6a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6a.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6a.metal", CollectionUtils.map("cpu", 192, "memory", 393216, "nic", 15),
            "c6a.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c6g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6g.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6g.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c6g.metal", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6g.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c6gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6gd.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6gd.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c6gd.metal", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c6gn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6gn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6gn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6gn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6gn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6gn.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6gn.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c6gn.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c6i.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6i.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c6i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6i.32xlarge", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 15),
            "c6i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6i.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6i.metal", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 15),
            "c6i.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c6id.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6id.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6id.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c6id.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6id.32xlarge", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 15),
            "c6id.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6id.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6id.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6id.metal", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 15),
            "c6id.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c6in.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c6in.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c6in.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c6in.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c6in.32xlarge", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 14),
            "c6in.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c6in.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c6in.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c6in.metal", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 14),
            "c6in.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c7a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c7a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c7a.32xlarge", CollectionUtils.map("cpu", 128, "memory", 262144, "nic", 15),
            "c7a.48xlarge", CollectionUtils.map("cpu", 192, "memory", 393216, "nic", 15),
            "c7a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c7a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c7a.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c7a.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c7a.metal-48xl", CollectionUtils.map("cpu", 192, "memory", 393216, "nic", 15),
            "c7a.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c7g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c7g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c7g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c7g.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c7g.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c7g.metal", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7g.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c7gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c7gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c7gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c7gd.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c7gd.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c7gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7gd.metal", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7gn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c7gn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7gn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c7gn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c7gn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c7gn.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c7gn.medium", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 2),
            "c7gn.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7gn.metal", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7i.12xlarge", CollectionUtils.map("cpu", 48, "memory", 98304, "nic", 8),
            "c7i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "c7i.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "c7i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c7i.48xlarge", CollectionUtils.map("cpu", 192, "memory", 393216, "nic", 15),
            "c7i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c7i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "c7i.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c7i.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7i-flex.large", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "c7i-flex.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "c7i-flex.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "c7i-flex.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "c7i-flex.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "cc2.8xlarge", CollectionUtils.map("cpu", 32, "memory", 61952, "nic", 16), // support hvm virtualization only
            "cr1.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 16), // support hvm virtualization only
            "d2.2xlarge", CollectionUtils.map("cpu", 8, "memory", 62464, "nic", 4),
            "d2.4xlarge", CollectionUtils.map("cpu", 16, "memory", 124928, "nic", 8),
            "d2.8xlarge", CollectionUtils.map("cpu", 36, "memory", 249856, "nic", 8),
            "d2.xlarge", CollectionUtils.map("cpu", 4, "memory", 31232, "nic", 4),
            "d3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "d3.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 4),
            "d3.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 3),
            "d3.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "d3en.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 3),
            "d3en.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "d3en.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 4),
            "d3en.6xlarge", CollectionUtils.map("cpu", 24, "memory", 98304, "nic", 4),
            "d3en.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 4),
            "d3en.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "dl1.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 60),
            "dl2q.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 16),
            "f1.16xlarge", CollectionUtils.map("cpu", 64, "memory", 999424, "nic", 8),
            "f1.2xlarge", CollectionUtils.map("cpu", 8, "memory", 124928, "nic", 4),
            "f1.4xlarge", CollectionUtils.map("cpu", 16, "memory", 249856, "nic", 8),
            "g2.2xlarge", CollectionUtils.map("cpu", 8, "memory", 15360, "nic", 16), // support hvm virtualization only
            "g2.8xlarge", CollectionUtils.map("cpu", 32, "memory", 61440, "nic", 16), // support hvm virtualization only
            "g3.16xlarge", CollectionUtils.map("cpu", 64, "memory", 499712, "nic", 15),
            "g3.4xlarge", CollectionUtils.map("cpu", 16, "memory", 124928, "nic", 8),
            "g3.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 8),
            "g3s.xlarge", CollectionUtils.map("cpu", 4, "memory", 31232, "nic", 4),
            "g4ad.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 8),
            "g4ad.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 2),
            "g4ad.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 3),
            "g4ad.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 4),
            "g4ad.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 2),
            "g4dn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "g4dn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 4),
            "g4dn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 3),
            "g4dn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 3),
            "g4dn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 4),
            "g4dn.metal", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "g4dn.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 3),
            "g5.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 15),
            "g5.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 8),
            "g5.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "g5.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "g5.48xlarge", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 7),
            "g5.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "g5.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "g5.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "g5g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "g5g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "g5g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 32768, "nic", 8),
            "g5g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 65536, "nic", 8),
            "g5g.metal", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 15),
            "g5g.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "g6.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "g6.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "g6.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "g6.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "g6.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "g6.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "g6.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "g6.48xlarge", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "gr6.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "gr6.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "h1.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "h1.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "h1.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "h1.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "hpc7g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 131072, "nic", 4),
            "hpc7g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 4),
            "hpc7g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 4),
            "hs1.8xlarge", CollectionUtils.map("cpu", 16, "memory", 119808, "nic", 16),
            "i2.2xlarge", CollectionUtils.map("cpu", 8, "memory", 62464, "nic", 4), // support hvm virtualization only
            "i2.4xlarge", CollectionUtils.map("cpu", 16, "memory", 124928, "nic", 8), // support hvm virtualization only
            "i2.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 8), // support hvm virtualization only
            "i2.large", CollectionUtils.map("cpu", 2, "memory", 15360, "nic", 16), // support hvm virtualization only
            "i2.xlarge", CollectionUtils.map("cpu", 4, "memory", 31232, "nic", 4), // support hvm virtualization only
            "i3.16xlarge", CollectionUtils.map("cpu", 64, "memory", 499712, "nic", 15),
            "i3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 62464, "nic", 4),
            "i3.4xlarge", CollectionUtils.map("cpu", 16, "memory", 124928, "nic", 8),
            "i3.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 8),
            "i3.large", CollectionUtils.map("cpu", 2, "memory", 15616, "nic", 3),
            "i3.metal", CollectionUtils.map("cpu", 72, "memory", 524288, "nic", 15),
            "i3.xlarge", CollectionUtils.map("cpu", 4, "memory", 31232, "nic", 4),
            "i3en.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "i3en.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "i3en.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "i3en.3xlarge", CollectionUtils.map("cpu", 12, "memory", 98304, "nic", 4),
            "i3en.6xlarge", CollectionUtils.map("cpu", 24, "memory", 196608, "nic", 8),
            "i3en.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "i3en.metal", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "i3en.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "i4g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "i4g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "i4g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "i4g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "i4g.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "i4g.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "i4i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "i4i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "i4i.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "i4i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "i4i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "i4i.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "i4i.metal", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "i4i.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "im4gn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "im4gn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "im4gn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "im4gn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "im4gn.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "im4gn.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "inf1.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 11),
            "inf1.2xlarge", CollectionUtils.map("cpu", 8, "memory", 16384, "nic", 4),
            "inf1.6xlarge", CollectionUtils.map("cpu", 24, "memory", 49152, "nic", 8),
            "inf1.xlarge", CollectionUtils.map("cpu", 4, "memory", 8192, "nic", 4),
            "inf2.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "inf2.48xlarge", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "inf2.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "inf2.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "is4gen.2xlarge", CollectionUtils.map("cpu", 8, "memory", 49152, "nic", 4),
            "is4gen.4xlarge", CollectionUtils.map("cpu", 16, "memory", 98304, "nic", 8),
            "is4gen.8xlarge", CollectionUtils.map("cpu", 32, "memory", 196608, "nic", 8),
            "is4gen.large", CollectionUtils.map("cpu", 2, "memory", 12288, "nic", 3),
            "is4gen.medium", CollectionUtils.map("cpu", 1, "memory", 6144, "nic", 2),
            "is4gen.xlarge", CollectionUtils.map("cpu", 4, "memory", 24576, "nic", 4),
            "m1.large", CollectionUtils.map("cpu", 2, "memory", 7680, "nic", 3),
            "m1.medium", CollectionUtils.map("cpu", 1, "memory", 3840, "nic", 2),
            "m1.small", CollectionUtils.map("cpu", 1, "memory", 1740, "nic", 2),
            "m1.xlarge", CollectionUtils.map("cpu", 4, "memory", 15360, "nic", 4),
            "m2.2xlarge", CollectionUtils.map("cpu", 4, "memory", 35020, "nic", 4),
            "m2.4xlarge", CollectionUtils.map("cpu", 8, "memory", 70041, "nic", 8),
            "m2.xlarge", CollectionUtils.map("cpu", 2, "memory", 17510, "nic", 4),
            "m3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 30720, "nic", 4),
            "m3.large", CollectionUtils.map("cpu", 2, "memory", 7680, "nic", 3),
            "m3.medium", CollectionUtils.map("cpu", 1, "memory", 3840, "nic", 2),
            "m3.xlarge", CollectionUtils.map("cpu", 4, "memory", 15360, "nic", 4),
            "m4.10xlarge", CollectionUtils.map("cpu", 40, "memory", 163840, "nic", 8),
            "m4.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 8),
            "m4.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m4.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m4.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 2),
            "m4.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m5.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m5.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m5.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m5.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5.metal", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m5a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m5a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m5a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m5a.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5a.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5ad.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m5ad.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m5ad.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5ad.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5ad.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m5ad.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m5ad.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5ad.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5d.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m5d.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m5d.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5d.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5d.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m5d.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m5d.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5d.metal", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5d.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5dn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m5dn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m5dn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5dn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5dn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m5dn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m5dn.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5dn.metal", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5dn.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5n.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m5n.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m5n.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5n.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5n.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m5n.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m5n.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5n.metal", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m5n.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m5zn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 15),
            "m5zn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m5zn.3xlarge", CollectionUtils.map("cpu", 12, "memory", 49152, "nic", 8),
            "m5zn.6xlarge", CollectionUtils.map("cpu", 24, "memory", 98304, "nic", 8),
            "m5zn.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m5zn.metal", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 15),
            "m5zn.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m6a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6a.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 15),
            "m6a.48xlarge", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "m6a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6a.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6a.metal", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "m6a.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6g.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6g.medium", CollectionUtils.map("cpu", 1, "memory", 4096, "nic", 2),
            "m6g.metal", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6g.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6gd.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6gd.medium", CollectionUtils.map("cpu", 1, "memory", 4096, "nic", 2),
            "m6gd.metal", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6i.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6i.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m6i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6i.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 15),
            "m6i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6i.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6i.metal", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 15),
            "m6i.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6id.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6id.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6id.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m6id.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6id.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 15),
            "m6id.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6id.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6id.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6id.metal", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 15),
            "m6id.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6idn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6idn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6idn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m6idn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6idn.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 14),
            "m6idn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6idn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6idn.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6idn.metal", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 14),
            "m6idn.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m6in.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m6in.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m6in.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m6in.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m6in.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 14),
            "m6in.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m6in.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m6in.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m6in.metal", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 14),
            "m6in.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m7a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m7a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m7a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m7a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m7a.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 15),
            "m7a.48xlarge", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "m7a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m7a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m7a.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m7a.medium", CollectionUtils.map("cpu", 1, "memory", 4096, "nic", 2),
            "m7a.metal-48xl", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "m7a.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m7g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m7g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m7g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m7g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m7g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m7g.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m7g.medium", CollectionUtils.map("cpu", 1, "memory", 4096, "nic", 2),
            "m7g.metal", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m7g.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m7gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m7gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m7gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m7gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m7gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m7gd.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m7gd.medium", CollectionUtils.map("cpu", 1, "memory", 4096, "nic", 2),
            "m7gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m7gd.metal", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m7i-flex.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m7i-flex.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m7i-flex.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m7i-flex.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m7i-flex.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "m7i.12xlarge", CollectionUtils.map("cpu", 48, "memory", 196608, "nic", 8),
            "m7i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 262144, "nic", 15),
            "m7i.24xlarge", CollectionUtils.map("cpu", 96, "memory", 393216, "nic", 15),
            "m7i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "m7i.48xlarge", CollectionUtils.map("cpu", 192, "memory", 786432, "nic", 15),
            "m7i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 65536, "nic", 8),
            "m7i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 131072, "nic", 8),
            "m7i.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "m7i.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "mac1.metal", CollectionUtils.map("cpu", 12, "memory", 32768, "nic", 8),
            "mac2.metal", CollectionUtils.map("cpu", 12, "memory", 16384, "nic", 8),
            "p2.16xlarge", CollectionUtils.map("cpu", 64, "memory", 749568, "nic", 8),
            "p2.8xlarge", CollectionUtils.map("cpu", 32, "memory", 499712, "nic", 8),
            "p2.xlarge", CollectionUtils.map("cpu", 4, "memory", 62464, "nic", 4),
            "p3.16xlarge", CollectionUtils.map("cpu", 64, "memory", 499712, "nic", 8),
            "p3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 62464, "nic", 4),
            "p3.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 8),
            "p3dn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "p4d.24xlarge", CollectionUtils.map("cpu", 96, "memory", 1179648, "nic", 60),
            "p4de.24xlarge", CollectionUtils.map("cpu", 96, "memory", 1179648, "nic", 16),
            "p5.48xlarge", CollectionUtils.map("cpu", 192, "memory", 2097152, "nic", 64),
            "r3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 62464, "nic", 4),
            "r3.4xlarge", CollectionUtils.map("cpu", 16, "memory", 124928, "nic", 8),
            "r3.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 8),
            "r3.large", CollectionUtils.map("cpu", 2, "memory", 15616, "nic", 3),
            "r3.xlarge", CollectionUtils.map("cpu", 4, "memory", 31232, "nic", 4),
            "r4.16xlarge", CollectionUtils.map("cpu", 64, "memory", 499712, "nic", 15),
            "r4.2xlarge", CollectionUtils.map("cpu", 8, "memory", 62464, "nic", 4),
            "r4.4xlarge", CollectionUtils.map("cpu", 16, "memory", 124928, "nic", 8),
            "r4.8xlarge", CollectionUtils.map("cpu", 32, "memory", 249856, "nic", 8),
            "r4.large", CollectionUtils.map("cpu", 2, "memory", 15616, "nic", 3),
            "r4.xlarge", CollectionUtils.map("cpu", 4, "memory", 31232, "nic", 4),
            "r5.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5.metal", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r5a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5a.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5a.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r5ad.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5ad.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5ad.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5ad.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5ad.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5ad.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5ad.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5ad.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r5b.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5b.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5b.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5b.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5b.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5b.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5b.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5b.metal", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5b.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r5d.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5d.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5d.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5d.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5d.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5d.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5d.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5d.metal", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5d.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r5dn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5dn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5dn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5dn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5dn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5dn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5dn.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5dn.metal", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5dn.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r5n.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r5n.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r5n.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5n.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r5n.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r5n.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r5n.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r5n.metal", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r5n.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r6a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6a.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r6a.48xlarge", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "r6a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6a.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6a.metal", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "r6a.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6g.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6g.medium", CollectionUtils.map("cpu", 1, "memory", 8192, "nic", 2),
            "r6g.metal", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6g.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6gd.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6gd.medium", CollectionUtils.map("cpu", 1, "memory", 8192, "nic", 2),
            "r6gd.metal", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6i.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6i.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r6i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6i.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r6i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6i.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6i.metal", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r6i.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6id.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6id.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6id.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r6id.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6id.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r6id.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6id.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6id.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6id.metal", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r6id.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6idn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6idn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6idn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r6idn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6idn.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 14),
            "r6idn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6idn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6idn.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6idn.metal", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 14),
            "r6idn.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r6in.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r6in.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r6in.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r6in.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r6in.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 14),
            "r6in.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r6in.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r6in.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r6in.metal", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 14),
            "r6in.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r7a.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r7a.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7a.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r7a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r7a.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r7a.48xlarge", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "r7a.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r7a.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r7a.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r7a.medium", CollectionUtils.map("cpu", 1, "memory", 8192, "nic", 2),
            "r7a.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r7g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r7g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r7g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r7g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r7g.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r7g.medium", CollectionUtils.map("cpu", 1, "memory", 8192, "nic", 2),
            "r7g.metal", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7g.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r7gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r7gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r7gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r7gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r7gd.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r7gd.medium", CollectionUtils.map("cpu", 1, "memory", 8192, "nic", 2),
            "r7gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r7gd.metal", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7i.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r7i.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r7i.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r7i.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r7i.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r7i.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r7i.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7i.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r7i.48xlarge", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "r7i.metal-24xl", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r7i.metal-48xl", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "r7iz.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r7iz.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r7iz.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r7iz.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1048576, "nic", 15),
            "r7iz.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r7iz.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r7iz.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r7iz.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r8g.medium", CollectionUtils.map("cpu", 1, "memory", 8192, "nic", 2),
            "r8g.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "r8g.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4),
            "r8g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "r8g.4xlarge", CollectionUtils.map("cpu", 16, "memory", 131072, "nic", 8),
            "r8g.8xlarge", CollectionUtils.map("cpu", 32, "memory", 262144, "nic", 8),
            "r8g.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 8),
            "r8g.16xlarge", CollectionUtils.map("cpu", 64, "memory", 524288, "nic", 15),
            "r8g.24xlarge", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r8g.48xlarge", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "r8g.metal-24xl", CollectionUtils.map("cpu", 96, "memory", 786432, "nic", 15),
            "r8g.metal-48xl", CollectionUtils.map("cpu", 192, "memory", 1572864, "nic", 15),
            "t1.micro", CollectionUtils.map("cpu", 1, "memory", 627, "nic", 2),
            "t2.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 3),
            "t2.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "t2.medium", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "t2.micro", CollectionUtils.map("cpu", 1, "memory", 1024, "nic", 2),
            "t2.nano", CollectionUtils.map("cpu", 1, "memory", 512, "nic", 2),
            "t2.small", CollectionUtils.map("cpu", 1, "memory", 2048, "nic", 3),
            "t2.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 3),
            "t3.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "t3.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "t3.medium", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "t3.micro", CollectionUtils.map("cpu", 2, "memory", 1024, "nic", 2),
            "t3.nano", CollectionUtils.map("cpu", 2, "memory", 512, "nic", 2),
            "t3.small", CollectionUtils.map("cpu", 2, "memory", 2048, "nic", 3),
            "t3.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "t3a.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "t3a.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "t3a.medium", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "t3a.micro", CollectionUtils.map("cpu", 2, "memory", 1024, "nic", 2),
            "t3a.nano", CollectionUtils.map("cpu", 2, "memory", 512, "nic", 2),
            "t3a.small", CollectionUtils.map("cpu", 2, "memory", 2048, "nic", 2),
            "t3a.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "t4g.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "t4g.large", CollectionUtils.map("cpu", 2, "memory", 8192, "nic", 3),
            "t4g.medium", CollectionUtils.map("cpu", 2, "memory", 4096, "nic", 3),
            "t4g.micro", CollectionUtils.map("cpu", 2, "memory", 1024, "nic", 2),
            "t4g.nano", CollectionUtils.map("cpu", 2, "memory", 512, "nic", 2),
            "t4g.small", CollectionUtils.map("cpu", 2, "memory", 2048, "nic", 3),
            "t4g.xlarge", CollectionUtils.map("cpu", 4, "memory", 16384, "nic", 4),
            "trn1.2xlarge", CollectionUtils.map("cpu", 8, "memory", 32768, "nic", 4),
            "trn1.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 40),
            "trn1n.32xlarge", CollectionUtils.map("cpu", 128, "memory", 524288, "nic", 80),
            "u-12tb1.112xlarge", CollectionUtils.map("cpu", 448, "memory", 12582912, "nic", 15),
            "u-12tb1.metal", CollectionUtils.map("cpu", 448, "memory", 12582912, "nic", 16),
            "u-18tb1.112xlarge", CollectionUtils.map("cpu", 448, "memory", 18874368, "nic", 15),
            "u-18tb1.metal", CollectionUtils.map("cpu", 448, "memory", 18874368, "nic", 16),
            "u-24tb1.112xlarge", CollectionUtils.map("cpu", 448, "memory", 25165824, "nic", 15),
            "u-24tb1.metal", CollectionUtils.map("cpu", 448, "memory", 25165824, "nic", 16),
            "u-3tb1.56xlarge", CollectionUtils.map("cpu", 224, "memory", 3145728, "nic", 8),
            "u-6tb1.112xlarge", CollectionUtils.map("cpu", 448, "memory", 6291456, "nic", 15),
            "u-6tb1.56xlarge", CollectionUtils.map("cpu", 224, "memory", 6291456, "nic", 15),
            "u-6tb1.metal", CollectionUtils.map("cpu", 448, "memory", 6291456, "nic", 16),
            "u-9tb1.112xlarge", CollectionUtils.map("cpu", 448, "memory", 9437184, "nic", 15),
            "u-9tb1.metal", CollectionUtils.map("cpu", 448, "memory", 9437184, "nic", 16),
            "u7i-12tb.224xlarge", CollectionUtils.map("cpu", 896, "memory", 12582912, "nic", 15),
            "u7in-16tb.224xlarge", CollectionUtils.map("cpu", 896, "memory", 16777216, "nic", 16),
            "u7in-24tb.224xlarge", CollectionUtils.map("cpu", 896, "memory", 25165824, "nic", 16),
            "u7in-32tb.224xlarge", CollectionUtils.map("cpu", 896, "memory", 33554432, "nic", 16),
            "vt1.24xlarge", CollectionUtils.map("cpu", 96, "memory", 196608, "nic", 15),
            "vt1.3xlarge", CollectionUtils.map("cpu", 12, "memory", 24576, "nic", 4),
            "vt1.6xlarge", CollectionUtils.map("cpu", 24, "memory", 49152, "nic", 8),
            "x1.16xlarge", CollectionUtils.map("cpu", 64, "memory", 999424, "nic", 8),
            "x1.32xlarge", CollectionUtils.map("cpu", 128, "memory", 1998848, "nic", 8),
            "x1e.16xlarge", CollectionUtils.map("cpu", 64, "memory", 1998848, "nic", 8),
            "x1e.2xlarge", CollectionUtils.map("cpu", 8, "memory", 249856, "nic", 4),
            "x1e.32xlarge", CollectionUtils.map("cpu", 128, "memory", 3997696, "nic", 8),
            "x1e.4xlarge", CollectionUtils.map("cpu", 16, "memory", 499712, "nic", 4),
            "x1e.8xlarge", CollectionUtils.map("cpu", 32, "memory", 999424, "nic", 4),
            "x1e.xlarge", CollectionUtils.map("cpu", 4, "memory", 124928, "nic", 3),
            "x2gd.12xlarge", CollectionUtils.map("cpu", 48, "memory", 786432, "nic", 8),
            "x2gd.16xlarge", CollectionUtils.map("cpu", 64, "memory", 1048576, "nic", 15),
            "x2gd.2xlarge", CollectionUtils.map("cpu", 8, "memory", 131072, "nic", 4),
            "x2gd.4xlarge", CollectionUtils.map("cpu", 16, "memory", 262144, "nic", 8),
            "x2gd.8xlarge", CollectionUtils.map("cpu", 32, "memory", 524288, "nic", 8),
            "x2gd.large", CollectionUtils.map("cpu", 2, "memory", 32768, "nic", 3),
            "x2gd.medium", CollectionUtils.map("cpu", 1, "memory", 16384, "nic", 2),
            "x2gd.metal", CollectionUtils.map("cpu", 64, "memory", 1048576, "nic", 15),
            "x2gd.xlarge", CollectionUtils.map("cpu", 4, "memory", 65536, "nic", 4),
            "x2idn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 1048576, "nic", 15),
            "x2idn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 1572864, "nic", 15),
            "x2idn.32xlarge", CollectionUtils.map("cpu", 128, "memory", 2097152, "nic", 15),
            "x2idn.metal", CollectionUtils.map("cpu", 128, "memory", 2097152, "nic", 15),
            "x2iedn.16xlarge", CollectionUtils.map("cpu", 64, "memory", 2097152, "nic", 15),
            "x2iedn.24xlarge", CollectionUtils.map("cpu", 96, "memory", 3145728, "nic", 15),
            "x2iedn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 262144, "nic", 4),
            "x2iedn.32xlarge", CollectionUtils.map("cpu", 128, "memory", 4194304, "nic", 15),
            "x2iedn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 524288, "nic", 8),
            "x2iedn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 1048576, "nic", 8),
            "x2iedn.metal", CollectionUtils.map("cpu", 128, "memory", 4194304, "nic", 15),
            "x2iedn.xlarge", CollectionUtils.map("cpu", 4, "memory", 131072, "nic", 4),
            "x2iezn.12xlarge", CollectionUtils.map("cpu", 48, "memory", 1572864, "nic", 15),
            "x2iezn.2xlarge", CollectionUtils.map("cpu", 8, "memory", 262144, "nic", 4),
            "x2iezn.4xlarge", CollectionUtils.map("cpu", 16, "memory", 524288, "nic", 8),
            "x2iezn.6xlarge", CollectionUtils.map("cpu", 24, "memory", 786432, "nic", 8),
            "x2iezn.8xlarge", CollectionUtils.map("cpu", 32, "memory", 1048576, "nic", 8),
            "x2iezn.metal", CollectionUtils.map("cpu", 48, "memory", 1572864, "nic", 15),
            "z1d.12xlarge", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 15),
            "z1d.2xlarge", CollectionUtils.map("cpu", 8, "memory", 65536, "nic", 4),
            "z1d.3xlarge", CollectionUtils.map("cpu", 12, "memory", 98304, "nic", 8),
            "z1d.6xlarge", CollectionUtils.map("cpu", 24, "memory", 196608, "nic", 8),
            "z1d.large", CollectionUtils.map("cpu", 2, "memory", 16384, "nic", 3),
            "z1d.metal", CollectionUtils.map("cpu", 48, "memory", 393216, "nic", 15),
            "z1d.xlarge", CollectionUtils.map("cpu", 4, "memory", 32768, "nic", 4)
    );

    /**
     * A fixed-size list from Arrays.asList: set works, but add and remove throw
     * UnsupportedOperationException. Membership is by exact string, and List.contains walks the
     * entries one by one. Whole families are absent, such as c4, m4, t2, r4 and x1. Some families
     * appear only in part: g3s.xlarge and i3.metal are present while the other g3 and i3 sizes are
     * not, p4d.24xlarge is present but p4de.24xlarge is not, and the u- families appear in their
     * 112xlarge and 56xlarge sizes but not as metal.
     */
    public static final List<String> NITRO_BASED_INSTANCE_TYPES = Arrays.asList(
            "a1.2xlarge", "a1.4xlarge", "a1.large", "a1.medium", "a1.metal", "a1.xlarge", "c5.12xlarge", "c5.18xlarge", "c5.24xlarge", "c5.2xlarge",
            "c5.4xlarge", "c5.9xlarge", "c5.large", "c5.metal", "c5.xlarge", "c5a.12xlarge", "c5a.16xlarge", "c5a.24xlarge", "c5a.2xlarge",
            "c5a.4xlarge", "c5a.8xlarge", "c5a.large", "c5a.xlarge", "c5ad.12xlarge", "c5ad.16xlarge", "c5ad.24xlarge", "c5ad.2xlarge",
            "c5ad.4xlarge", "c5ad.8xlarge", "c5ad.large", "c5ad.xlarge", "c5d.12xlarge", "c5d.18xlarge", "c5d.24xlarge", "c5d.2xlarge",
            "c5d.4xlarge", "c5d.9xlarge", "c5d.large", "c5d.metal", "c5d.xlarge", "c5n.18xlarge", "c5n.2xlarge", "c5n.4xlarge",
            "c5n.9xlarge", "c5n.large", "c5n.metal", "c5n.xlarge", "c6a.12xlarge", "c6a.16xlarge", "c6a.24xlarge", "c6a.2xlarge",
            "c6a.32xlarge", "c6a.48xlarge", "c6a.4xlarge", "c6a.8xlarge", "c6a.large", "c6a.metal", "c6a.xlarge", "c6g.12xlarge",
            "c6g.16xlarge", "c6g.2xlarge", "c6g.4xlarge", "c6g.8xlarge", "c6g.large", "c6g.medium", "c6g.metal", "c6g.xlarge",
            "c6gd.12xlarge", "c6gd.16xlarge", "c6gd.2xlarge", "c6gd.4xlarge", "c6gd.8xlarge", "c6gd.large", "c6gd.medium", "c6gd.metal", "c6gd.xlarge",
            "c6gn.12xlarge", "c6gn.16xlarge", "c6gn.2xlarge", "c6gn.4xlarge", "c6gn.8xlarge", "c6gn.large", "c6gn.medium",
            "c6gn.xlarge", "c6i.12xlarge", "c6i.16xlarge", "c6i.24xlarge", "c6i.2xlarge", "c6i.32xlarge", "c6i.4xlarge",
            "c6i.8xlarge", "c6i.large", "c6i.metal", "c6i.xlarge", "c6id.12xlarge", "c6id.16xlarge", "c6id.24xlarge", "c6id.2xlarge",
            "c6id.32xlarge", "c6id.4xlarge", "c6id.8xlarge", "c6id.large", "c6id.metal", "c6id.xlarge", "c6in.12xlarge", "c6in.16xlarge",
            "c6in.24xlarge", "c6in.2xlarge", "c6in.32xlarge", "c6in.4xlarge", "c6in.8xlarge", "c6in.large", "c6in.metal", "c6in.xlarge",
            "c7a.12xlarge", "c7a.16xlarge", "c7a.24xlarge", "c7a.2xlarge", "c7a.32xlarge", "c7a.48xlarge", "c7a.4xlarge",
            "c7a.8xlarge", "c7a.large", "c7a.medium", "c7a.metal-48xl", "c7a.xlarge", "c7g.12xlarge", "c7g.16xlarge", "c7g.2xlarge",
            "c7g.4xlarge", "c7g.8xlarge", "c7g.large", "c7g.medium", "c7g.metal", "c7g.xlarge", "c7gd.12xlarge", "c7gd.16xlarge",
            "c7gd.2xlarge", "c7gd.4xlarge", "c7gd.8xlarge", "c7gd.large", "c7gd.medium", "c7gd.xlarge", "c7gd.metal", "c7gn.12xlarge",
            "c7gn.16xlarge", "c7gn.2xlarge", "c7gn.4xlarge", "c7gn.8xlarge", "c7gn.large", "c7gn.medium", "c7gn.xlarge", "c7gn.metal",
            "c7i.12xlarge", "c7i.16xlarge", "c7i.24xlarge", "c7i.2xlarge", "c7i.48xlarge", "c7i.4xlarge", "c7i.8xlarge", "c7i.large", "c7i.xlarge",
            "c7i-flex.large", "c7i-flex.xlarge", "c7i-flex.2xlarge", "c7i-flex.4xlarge", "c7i-flex.8xlarge", "d3.2xlarge", "d3.4xlarge",
            "d3.8xlarge", "d3.xlarge", "d3en.12xlarge", "d3en.2xlarge", "d3en.4xlarge", "d3en.6xlarge", "d3en.8xlarge", "d3en.xlarge",
            "dl1.24xlarge", "g3s.xlarge", "g4ad.16xlarge", "g4ad.2xlarge", "g4ad.4xlarge", "g4ad.8xlarge", "g4ad.xlarge", "g4dn.12xlarge",
            "g4dn.16xlarge", "g4dn.2xlarge", "g4dn.4xlarge", "g4dn.8xlarge", "g4dn.metal", "g4dn.xlarge", "g5.12xlarge",
            "g5.16xlarge", "g5.24xlarge", "g5.2xlarge", "g5.48xlarge", "g5.4xlarge", "g5.8xlarge", "g5.xlarge", "g5g.16xlarge",
            "g5g.2xlarge", "g5g.4xlarge", "g5g.8xlarge", "g5g.metal", "g5g.xlarge", "g6.xlarge", "g6.2xlarge", "g6.4xlarge",
            "g6.8xlarge", "g6.12xlarge", "g6.16xlarge", "g6.24xlarge", "g6.48xlarge", "gr6.4xlarge", "gr6.8xlarge",
            "hpc7g.16xlarge", "hpc7g.4xlarge", "hpc7g.8xlarge", "i3.metal", "i3en.12xlarge", "i3en.24xlarge", "i3en.2xlarge",
            "i3en.3xlarge", "i3en.6xlarge", "i3en.large", "i3en.metal", "i3en.xlarge", "i4g.16xlarge", "i4g.2xlarge", "i4g.4xlarge",
            "i4g.8xlarge", "i4g.large", "i4g.xlarge", "i4i.16xlarge", "i4i.2xlarge", "i4i.32xlarge", "i4i.4xlarge", "i4i.8xlarge",
            "i4i.large", "i4i.metal", "i4i.xlarge", "im4gn.16xlarge", "im4gn.2xlarge", "im4gn.4xlarge", "im4gn.8xlarge", "im4gn.large",
            "im4gn.xlarge", "inf1.24xlarge", "inf1.2xlarge", "inf1.6xlarge", "inf1.xlarge", "inf2.24xlarge", "inf2.48xlarge",
            "inf2.8xlarge", "inf2.xlarge", "is4gen.2xlarge", "is4gen.4xlarge", "is4gen.8xlarge", "is4gen.large", "is4gen.medium",
            "is4gen.xlarge", "m5.12xlarge", "m5.16xlarge", "m5.24xlarge", "m5.2xlarge", "m5.4xlarge", "m5.8xlarge", "m5.large",
            "m5.metal", "m5.xlarge", "m5a.12xlarge", "m5a.16xlarge", "m5a.24xlarge", "m5a.2xlarge", "m5a.4xlarge", "m5a.8xlarge",
            "m5a.large", "m5a.xlarge", "m5ad.12xlarge", "m5ad.16xlarge", "m5ad.24xlarge", "m5ad.2xlarge", "m5ad.4xlarge",
            "m5ad.8xlarge", "m5ad.large", "m5ad.xlarge", "m5d.12xlarge", "m5d.16xlarge", "m5d.24xlarge", "m5d.2xlarge", "m5d.4xlarge",
            "m5d.8xlarge", "m5d.large", "m5d.metal", "m5d.xlarge", "m5dn.12xlarge", "m5dn.16xlarge", "m5dn.24xlarge", "m5dn.2xlarge",
            "m5dn.4xlarge", "m5dn.8xlarge", "m5dn.large", "m5dn.metal", "m5dn.xlarge", "m5n.12xlarge", "m5n.16xlarge", "m5n.24xlarge",
            "m5n.2xlarge", "m5n.4xlarge", "m5n.8xlarge", "m5n.large", "m5n.metal", "m5n.xlarge", "m5zn.12xlarge", "m5zn.2xlarge",
            "m5zn.3xlarge", "m5zn.6xlarge", "m5zn.large", "m5zn.metal", "m5zn.xlarge", "m6a.12xlarge", "m6a.16xlarge", "m6a.24xlarge",
            "m6a.2xlarge", "m6a.32xlarge", "m6a.48xlarge", "m6a.4xlarge", "m6a.8xlarge", "m6a.large", "m6a.metal", "m6a.xlarge",
            "m6g.12xlarge", "m6g.16xlarge", "m6g.2xlarge", "m6g.4xlarge", "m6g.8xlarge", "m6g.large", "m6g.medium", "m6g.metal",
            "m6g.xlarge", "m6gd.12xlarge", "m6gd.16xlarge", "m6gd.2xlarge", "m6gd.4xlarge", "m6gd.8xlarge", "m6gd.large",
            "m6gd.medium", "m6gd.metal", "m6gd.xlarge", "m6i.12xlarge", "m6i.16xlarge", "m6i.24xlarge", "m6i.2xlarge", "m6i.32xlarge",
            "m6i.4xlarge", "m6i.8xlarge", "m6i.large", "m6i.metal", "m6i.xlarge", "m6id.12xlarge", "m6id.16xlarge", "m6id.24xlarge",
            "m6id.2xlarge", "m6id.32xlarge", "m6id.4xlarge", "m6id.8xlarge", "m6id.large", "m6id.metal", "m6id.xlarge",
            "m6idn.12xlarge", "m6idn.16xlarge", "m6idn.24xlarge", "m6idn.2xlarge", "m6idn.32xlarge", "m6idn.4xlarge", "m6idn.8xlarge",
            "m6idn.large", "m6idn.metal", "m6idn.xlarge", "m6in.12xlarge", "m6in.16xlarge", "m6in.24xlarge", "m6in.2xlarge",
            "m6in.32xlarge", "m6in.4xlarge", "m6in.8xlarge", "m6in.large", "m6in.metal", "m6in.xlarge", "m7a.12xlarge", "m7a.16xlarge",
            "m7a.24xlarge", "m7a.2xlarge", "m7a.32xlarge", "m7a.48xlarge", "m7a.4xlarge", "m7a.8xlarge", "m7a.large", "m7a.medium",
            "m7a.metal-48xl", "m7a.xlarge", "m7g.12xlarge", "m7g.16xlarge", "m7g.2xlarge", "m7g.4xlarge", "m7g.8xlarge", "m7g.large",
            "m7g.medium", "m7g.metal", "m7g.xlarge", "m7gd.12xlarge", "m7gd.16xlarge", "m7gd.2xlarge", "m7gd.4xlarge", "m7gd.8xlarge",
            "m7gd.large", "m7gd.medium", "m7gd.xlarge", "m7gd.metal", "m7i-flex.2xlarge", "m7i-flex.4xlarge", "m7i-flex.8xlarge",
            "m7i-flex.large", "m7i-flex.xlarge", "m7i.12xlarge", "m7i.16xlarge", "m7i.24xlarge", "m7i.2xlarge", "m7i.48xlarge", "m7i.4xlarge",
            "m7i.8xlarge", "m7i.large", "m7i.xlarge", "mac1.metal", "mac2.metal", "p3dn.24xlarge", "p4d.24xlarge", "p5.48xlarge", "r5.12xlarge",
            "r5.16xlarge", "r5.24xlarge", "r5.2xlarge", "r5.4xlarge", "r5.8xlarge", "r5.large", "r5.metal", "r5.xlarge", "r5a.12xlarge",
            "r5a.16xlarge", "r5a.24xlarge", "r5a.2xlarge", "r5a.4xlarge", "r5a.8xlarge", "r5a.large", "r5a.xlarge", "r5ad.12xlarge",
            "r5ad.16xlarge", "r5ad.24xlarge", "r5ad.2xlarge", "r5ad.4xlarge", "r5ad.8xlarge", "r5ad.large", "r5ad.xlarge", "r5b.12xlarge",
            "r5b.16xlarge", "r5b.24xlarge", "r5b.2xlarge", "r5b.4xlarge", "r5b.8xlarge", "r5b.large", "r5b.metal", "r5b.xlarge",
            "r5d.12xlarge", "r5d.16xlarge", "r5d.24xlarge", "r5d.2xlarge", "r5d.4xlarge", "r5d.8xlarge", "r5d.large", "r5d.metal", "r5d.xlarge",
            "r5dn.12xlarge", "r5dn.16xlarge", "r5dn.24xlarge", "r5dn.2xlarge", "r5dn.4xlarge", "r5dn.8xlarge", "r5dn.large",
            "r5dn.metal", "r5dn.xlarge", "r5n.12xlarge", "r5n.16xlarge", "r5n.24xlarge", "r5n.2xlarge", "r5n.4xlarge", "r5n.8xlarge",
            "r5n.large", "r5n.metal", "r5n.xlarge", "r6a.12xlarge", "r6a.16xlarge", "r6a.24xlarge", "r6a.2xlarge", "r6a.32xlarge",
            "r6a.48xlarge", "r6a.4xlarge", "r6a.8xlarge", "r6a.large", "r6a.metal", "r6a.xlarge", "r6g.12xlarge", "r6g.16xlarge",
            "r6g.2xlarge", "r6g.4xlarge", "r6g.8xlarge", "r6g.large", "r6g.medium", "r6g.metal", "r6g.xlarge", "r6gd.12xlarge",
            "r6gd.16xlarge", "r6gd.2xlarge", "r6gd.4xlarge", "r6gd.8xlarge", "r6gd.large", "r6gd.medium", "r6gd.metal", "r6gd.xlarge",
            "r6i.12xlarge", "r6i.16xlarge", "r6i.24xlarge", "r6i.2xlarge", "r6i.32xlarge", "r6i.4xlarge", "r6i.8xlarge", "r6i.large",
            "r6i.metal", "r6i.xlarge", "r6id.12xlarge", "r6id.16xlarge", "r6id.24xlarge", "r6id.2xlarge", "r6id.32xlarge", "r6id.4xlarge",
            "r6id.8xlarge", "r6id.large", "r6id.metal", "r6id.xlarge", "r6idn.12xlarge", "r6idn.16xlarge", "r6idn.24xlarge", "r6idn.2xlarge",
            "r6idn.32xlarge", "r6idn.4xlarge", "r6idn.8xlarge", "r6idn.large", "r6idn.metal", "r6idn.xlarge", "r6in.12xlarge",
            "r6in.16xlarge", "r6in.24xlarge", "r6in.2xlarge", "r6in.32xlarge", "r6in.4xlarge", "r6in.8xlarge", "r6in.large",
            "r6in.metal", "r6in.xlarge", "r7a.12xlarge", "r7a.16xlarge", "r7a.24xlarge", "r7a.2xlarge", "r7a.32xlarge", "r7a.48xlarge",
            "r7a.4xlarge", "r7a.8xlarge", "r7a.large", "r7a.medium", "r7a.xlarge", "r7g.12xlarge", "r7g.16xlarge", "r7g.2xlarge",
            "r7g.4xlarge", "r7g.8xlarge", "r7g.large", "r7g.medium", "r7g.metal", "r7g.xlarge", "r7gd.12xlarge", "r7gd.16xlarge",
            "r7gd.2xlarge", "r7gd.4xlarge", "r7gd.8xlarge", "r7gd.large", "r7gd.medium", "r7gd.xlarge", "r7gd.metal",
            "r7i.large", "r7i.xlarge", "r7i.2xlarge", "r7i.4xlarge", "r7i.8xlarge", "r7i.12xlarge", "r7i.16xlarge", "r7i.24xlarge",
            "r7i.48xlarge", "r7i.metal-24xl", "r7i.metal-48xl", "r7iz.12xlarge", "r7iz.16xlarge", "r7iz.2xlarge", "r7iz.32xlarge",
            "r7iz.4xlarge", "r7iz.8xlarge", "r7iz.large", "r7iz.xlarge", "r8g.medium", "r8g.large", "r8g.xlarge", "r8g.2xlarge",
            "r8g.4xlarge", "r8g.8xlarge", "r8g.12xlarge", "r8g.16xlarge", "r8g.24xlarge", "r8g.48xlarge",
            "r8g.metal-24xl", "r8g.metal-48xl", "t3.2xlarge", "t3.large", "t3.medium", "t3.micro",
            "t3.nano", "t3.small", "t3.xlarge", "t3a.2xlarge", "t3a.large", "t3a.medium", "t3a.micro",
            "t3a.nano", "t3a.small", "t3a.xlarge", "t4g.2xlarge", "t4g.large", "t4g.medium",
            "t4g.micro", "t4g.nano", "t4g.small", "t4g.xlarge", "trn1.2xlarge", "trn1.32xlarge",
            "trn1n.32xlarge", "u-12tb1.112xlarge", "u-18tb1.112xlarge", "u-24tb1.112xlarge", "u-3tb1.56xlarge", "u-6tb1.112xlarge",
            "u-6tb1.56xlarge", "u-9tb1.112xlarge", "u7i-12tb.224xlarge", "u7in-16tb.224xlarge", "u7in-24tb.224xlarge",
            "u7in-32tb.224xlarge", "vt1.24xlarge", "vt1.3xlarge", "vt1.6xlarge", "x2gd.12xlarge", "x2gd.16xlarge", "x2gd.2xlarge",
            "x2gd.4xlarge", "x2gd.8xlarge", "x2gd.large", "x2gd.medium", "x2gd.metal", "x2gd.xlarge", "x2idn.16xlarge",
            "x2idn.24xlarge", "x2idn.32xlarge", "x2idn.metal", "x2iedn.16xlarge", "x2iedn.24xlarge", "x2iedn.2xlarge", "x2iedn.32xlarge",
            "x2iedn.4xlarge", "x2iedn.8xlarge", "x2iedn.metal", "x2iedn.xlarge", "x2iezn.12xlarge", "x2iezn.2xlarge", "x2iezn.4xlarge",
            "x2iezn.6xlarge", "x2iezn.8xlarge", "x2iezn.metal", "z1d.12xlarge", "z1d.2xlarge", "z1d.3xlarge", "z1d.6xlarge",
            "z1d.large", "z1d.metal", "z1d.xlarge"
    );
}
