/*
 * Describes a file-index hit with its savepoint, volume and drive, and gives it its own sort order
 * through compareTo. The order compares name without case, then path exactly, then id, and in both
 * text steps a null sorts first. equals from @Data still compares every field, so two items that
 * compare as 0 need not be equal.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.Comparator;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A file or folder found in a file index. Found items sort by name, ignoring case, then by path,
 * then by the order they were found in.
 */
@Data
@Accessors(chain = true)
public class FileSystemInfoItemDto implements Comparable<FileSystemInfoItemDto> {

    private long id;
    private boolean file;
    private String name;
    private String path;
    private DateTime fileIndexingSavepointDate;
    private long fileIndexingSavepointId;
    private long diskVolumeId;
    private String driveLetter;
    private String driveUuid;

    @Override
    public int compareTo(FileSystemInfoItemDto other) {
        // Example: "a.txt" and "A.TXT" compare as 0 here, so the path decides their order.
        int result = compareText(name, other.name, String.CASE_INSENSITIVE_ORDER);
        if (result == 0) {
            // Natural order is case-sensitive, so "/B" sorts before "/a", because 'B' is 66 and
            // 'a' is 97 in UTF-16.
            result = compareText(path, other.path, Comparator.naturalOrder());
        }
        // id breaks the remaining ties, so the result is 0 only when the names match without case,
        // the paths match exactly and the ids are equal.
        return result != 0 ? result : Long.compare(id, other.id);
    }

    /**
     * nullsFirst puts a null before any text and makes two nulls compare as 0, so compareTo does
     * not throw on a missing name or path.
     */
    private static int compareText(String a, String b, Comparator<String> comparator) {
        return Comparator.nullsFirst(comparator).compare(a, b);
    }
}
