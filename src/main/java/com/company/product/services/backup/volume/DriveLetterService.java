/*
 * Maps a zero-based volume index to device names by arithmetic alone, with no lookup or state.
 * Indexes 0 to 20 get one letter; 21 to 72 get two letters from ba to cz; any other index throws
 * IllegalArgumentException.
 */
package com.company.product.services.backup.volume;

import org.springframework.stereotype.Service;

/**
 * Device names of the EBS volumes of a repository, by their index in the volume group. A volume
 * is attached under its external name (the name given to EC2) and the instance's kernel shows it
 * under its internal name. The first 21 volumes get /dev/sdf to /dev/sdz outside and /dev/xvdf to
 * /dev/xvdz inside; the next ones /dev/xvdba, /dev/xvdbb, ... on both sides. Paravirtual and HVM
 * instances use the same names here.
 */
@Service
public class DriveLetterService {

    /**
     * 21: the letters f through z.
     */
    private static final int SINGLE_LETTER_COUNT = 'z' - 'f' + 1;
    /**
     * 73 names in all: 21 single letters plus two rows of 26 two-letter names, ba to bz and ca to
     * cz.
     */
    private static final int MAX_COUNT = SINGLE_LETTER_COUNT + 2 * 26;

    /**
     * virtualizationType is not used, so the index alone decides; index 20 gives /dev/sdz and
     * index 21 gives /dev/xvdba.
     */
    public String generateExternalName(int index, String virtualizationType) {
        return index < SINGLE_LETTER_COUNT ? "/dev/sd" + suffix(index) : "/dev/xvd" + suffix(index);
    }

    public String generateInternalName(int index, String virtualizationType) {
        return "/dev/xvd" + suffix(index);
    }

    /**
     * The internal names of count volumes from the given index, separated by spaces, as LVM
     * commands take them.
     */
    public String generateInternalNames(int from, int count, String virtualizationType) {
        // With from 2 and count 3 this gives "/dev/xvdh /dev/xvdi /dev/xvdj"; count 0 gives an
        // empty string, and an index past 72 throws.
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(generateInternalName(i, virtualizationType));
        }
        return sb.toString();
    }

    /**
     * True for a device name that one of the repository's volumes can be attached under; the root
     * device and other disks of the instance give false.
     */
    public boolean isExternalDevice(String device) {
        if (device == null) {
            return false;
        }
        // Tries all 73 external names, so /dev/sdf to /dev/sdz and /dev/xvdba to /dev/xvdcz match;
        // /dev/xvdf does not, since index 0 is attached as /dev/sdf.
        for (int i = 0; i < MAX_COUNT; i++) {
            if (device.equals(generateExternalName(i, null))) {
                return true;
            }
        }
        return false;
    }

    private static String suffix(int index) {
        if (index < 0 || index >= MAX_COUNT) {
            throw new IllegalArgumentException("no device name for volume " + index);
        }
        if (index < SINGLE_LETTER_COUNT) {
            return String.valueOf((char) ('f' + index));
        }
        int rest = index - SINGLE_LETTER_COUNT;
        // The first letter counts rows of 26 from b and the second counts from a: index 50 gives
        // rest 29, so 'c' and 'd', making cd.
        return String.valueOf((char) ('b' + rest / 26)) + (char) ('a' + rest % 26);
    }
}
