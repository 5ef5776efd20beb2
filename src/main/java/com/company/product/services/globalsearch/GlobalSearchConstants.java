/*
 * Holds the enums for backup storage kinds and for the internal categories that global search
 * converts API categories into.
 */
package com.company.product.services.globalsearch;

public class GlobalSearchConstants {

    public static enum BACKUP_STORAGE {
        REPOSITORY, TAPE
    }

    public static enum CATEGORY {
        BACKUP, REPLICA, JOB_GROUP, PROTECTED_ITEM, UNPROTECTED_ITEM, BACKUP_REPOSITORY, TRANSPORTER, VM_AGENT, PHYSICAL_MACHINE_AGENT, TAPE_DEVICE, TAPE_CARTRIDGE, FILE_SYSTEM,SAVEPOINT
    }

}
