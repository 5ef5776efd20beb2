/*
 * Shared defaults for deploying a Nutanix transporter VM: the names of two text files, a disk
 * image name pattern with one {0} placeholder, and default disk, memory and CPU sizing.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

public class NutanixTransporterDeploymentConstants {
    public static final String FILE_PASSWORD = "password.txt";
    public static final String FILE_METADATA = "metadata.txt";
    public static final String TRANSPORTER_DISK_IMAGE_NAME = "examplecorp-transporter-disk-image-{0}";
    /**
     * 21474836480 bytes is 20 × 1024 × 1024 × 1024.
     */
    public static final Long DEFAULT_TRANSPORTER_VM_DISK_SIZE = 21474836480L; // 20Gb
    public static final Long DEFAULT_TRANSPORTER_VM_MEMORY = 4 * 1024L; // 4Gb
    public static final int DEFAULT_TRANSPORTER_VM_VIRTUAL_CPU = 2;
    public static final int DEFAULT_TRANSPORTER_VM_CORE_PER_VIRTUAL_CPU = 1;
}
