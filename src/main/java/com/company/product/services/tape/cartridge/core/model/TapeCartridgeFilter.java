/*
 * Maps each tape cartridge filter constant to a dotted entity path, and turns filter text into
 * typed values for that path. A static map from path back to constant serves getByValue and drives
 * the dispatch in castValue. A second map lets callers find the sortable paths regardless of case.
 * castValue parses ids, sizes and indexes as numbers and dates as Joda DateTime. It matches
 * status, contents and type text either by exact constant name or by substring against the display
 * texts of the nested enums, and returns a single constant or a set of matches.
 */
package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Each constant's field is the path returned by getField, and getSubField is always null.
 */
public enum TapeCartridgeFilter implements BasicFilter {
  BARCODE("tapeCartridge.barcode"),
  LABEL("tapeCartridge.label"),
  NAME("tapeCartridge.name"),
  LAST_WRITTEN("tapeCartridge.lastWritten"),
  OVER_WRITABLE_AFTER("tapeCartridge.overwritableAfter"),
  LOCATION_NAME("location.name"),
  LOCATION_ID("location.id"),
  MEDIAPOOL_NAME("mediaPool.name"),
  MEDIAPOOL_ID("mediaPool.id"),
  DEVICE_NAME("device.name"),
  DEVICE_ID("device.id"),
  SLOT_INDEX("librarySlot.index"),
  DRIVE_INDEX("libraryDrive.index"),
  STATUS("tapeCartridge.status"),
  /**
   * Shares its path with STATUS, just as TYPE_TEXT shares with TYPE and CONTENT_TEXT with
   * CONTENTS; see LOOKUP_MAP for which constant of each pair the path resolves to.
   */
  STATUS_TEXT("tapeCartridge.status"),
  TYPE("tapeCartridge.type"),
  TYPE_TEXT("tapeCartridge.type"),
  BACKUP_NAME("bo.name"),
  CONTENTS("tapeCartridge.contents"),
  CONTENT_TEXT("tapeCartridge.contents"),
  CAPACITY("tapeCartridge.capacity"),
  FREE_SPACE("tapeCartridge.freeSpace"),
  USED_SPACE("tapeCartridge.usedSpace");

  /**
   * Filled from values() in declaration order, so where two constants share a path the later one
   * wins. The status, type and contents paths therefore resolve to STATUS_TEXT, TYPE_TEXT and
   * CONTENT_TEXT, and castValue compares against these for STATUS, TYPE and CONTENTS too.
   */
  private static Map<String, TapeCartridgeFilter> LOOKUP_MAP = new HashMap<>();
  static {
    for (TapeCartridgeFilter t : values()) {
      LOOKUP_MAP.put(t.getField(), t);
    }
    // The field is reassigned to a read-only view here, which is why it is not final.
    LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
  }

  /**
   * Keys are lower-cased paths and values the original ones, e.g. "tapecartridge.lastwritten" maps
   * to "tapeCartridge.lastWritten". Collectors.toMap throws IllegalStateException on a duplicate
   * key, so listing a second constant with a path already here, such as STATUS_TEXT, would fail
   * class initialisation.
   */
  private static final Map<String, String> SORTABLE_MAP =
          Collections.unmodifiableMap(Stream.of(NAME, STATUS, CAPACITY, LABEL, DEVICE_NAME, SLOT_INDEX,
                  LAST_WRITTEN, OVER_WRITABLE_AFTER, MEDIAPOOL_NAME, LOCATION_NAME, CONTENTS, TYPE)
                  .collect(Collectors.toMap(f -> f.getField().toLowerCase(), f -> f.getField())));



  /**
   * Display texts that castValueContents matches against; its result holds these constants, not
   * TapeCartridge contents values.
   */
  public enum TapeContents{
    EMPTY("Empty"),
    ALIEN("Third party data"),
    UNKNOWN("Unknown"),
    BACKUP("backup"),
    BACKUPS("backups"),
    UNDENTIFY("Unidentified"),
    INCOMPLETE_BACKUPS("Incomplete backup(s)"),
    MARKED_AS_FREE("Marked as free"),
    CLEANING_CARTRIDGE("Cleaning cartridge");

    private String value;
    TapeContents(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * The display texts feed castValueType's substring match, while castValue uses only the constant
   * names for its exact-name check.
   */
  public enum TapeTypes{
    RW("Read/Write Tape"),
    READ_ONLY("Write Protected Tape"),
    CLEANING("Cleaning Tape");

    private String value;
    TapeTypes(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private String field;

  TapeCartridgeFilter(String field) {
    this.field = field;
  }

  @Override
  public String getField() {
    return field;
  }

  @Override
  public String getSubField() {
    return null;
  }

  /**
   * Returns null for a path no constant uses; for a shared path it returns the later constant, so
   * "tapeCartridge.status" gives STATUS_TEXT.
   */
  public static TapeCartridgeFilter getByValue(String field) {
    return LOOKUP_MAP.get(field);
  }

  public static Map<String, String> getSortableMap() {
    return SORTABLE_MAP;
  }

  @Override
  public Object castValue(String o) {
    // Dispatches on the constant the map holds for this constant's path, except that STATUS with
    // an exact constant name is matched on this constant itself.
    if (LOOKUP_MAP.get(field) == MEDIAPOOL_ID ||
            LOOKUP_MAP.get(field) == DEVICE_ID ||
            LOOKUP_MAP.get(field) == LOCATION_ID) {
      // Non-numeric text throws NumberFormatException here and in the other numeric branches;
      // nothing is caught.
      return Long.parseLong(o);
    }
    else if (LOOKUP_MAP.get(field) == LAST_WRITTEN ||
            LOOKUP_MAP.get(field) == OVER_WRITABLE_AFTER) {
      // DateTime.parse reads ISO-8601 text and throws IllegalArgumentException for other formats.
      return DateTime.parse(o);
    }
    else if (this == STATUS && Arrays.stream(TapeCartridge.TAPE_CARTRIDGE_STATUS.values())
            .anyMatch(s -> s.name().equals(o))) {
      return Enum.valueOf(TapeCartridge.TAPE_CARTRIDGE_STATUS.class, o);
    }
    else if (LOOKUP_MAP.get(field) == STATUS_TEXT) {
      return castValueStatus(o);
    }
    else if (LOOKUP_MAP.get(field) == CONTENTS) {
      return Enum.valueOf(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, o);
    }
    else if (LOOKUP_MAP.get(field) == CONTENT_TEXT) {
      return castValueContents(o);
    }

    else if (LOOKUP_MAP.get(field) == TYPE ||
            LOOKUP_MAP.get(field) == TYPE_TEXT) {
      // An exact TapeTypes name such as "RW" is looked up by that name in
      // TapeCartridge.TAPE_CARTRIDGE_TYPE, where Enum.valueOf throws IllegalArgumentException if
      // no such constant exists; other text goes to the substring match.
      if (Arrays.stream(TapeTypes.values()).filter(r -> r.name().equals(o)).count() > 0) {
        return Enum.valueOf(TapeCartridge.TAPE_CARTRIDGE_TYPE.class, o);
      }
      return castValueType(o);
    }


    else if (LOOKUP_MAP.get(field) == SLOT_INDEX ||
            LOOKUP_MAP.get(field) == DRIVE_INDEX) {
      return Integer.parseInt(o);
    }
    else if (LOOKUP_MAP.get(field) == CAPACITY ||
            LOOKUP_MAP.get(field) == FREE_SPACE ||
            LOOKUP_MAP.get(field) == USED_SPACE) {
      return Long.parseLong(o);
    }
    // Paths without a branch, such as barcode, label, the name paths and backup name, pass through
    // as the original string.
    return o;
  }

  /**
   * Returns the first status, in declaration order, whose toString contains the trimmed input
   * ignoring case, or null when none does. Blank input matches the first constant because every
   * string contains the empty string. Null input throws NullPointerException.
   */
  private Object castValueStatus(String o) {
    for (TapeCartridge.TAPE_CARTRIDGE_STATUS status : TapeCartridge.TAPE_CARTRIDGE_STATUS.values()) {
      if (status.toString().toLowerCase().contains(o.toLowerCase().trim())) {
        return status;
      }
    }
    return null;
  }

  private Object castValueContents(String o) {
  // Splits at the first space into at most two tokens, so "2 backups" gives ["2", "backups"].
  List<String> arrOfStr = Arrays.asList(o.trim().split(" ", 2));

  HashSet<Object> contents = new HashSet<>();

  // A first token made only of digits is kept in the set as a string, and each token is matched on
  // its own: "2 backups" yields {"2", BACKUPS}, since "backups" is not inside "backup" or
  // "incomplete backup(s)". Otherwise the whole text is matched, so "backup" yields BACKUP,
  // BACKUPS and INCOMPLETE_BACKUPS.
  boolean firstValIsNumber = StringUtils.isNumeric(arrOfStr.get(0));
  if (firstValIsNumber) {
    contents.add(arrOfStr.get(0));
  }
    for (TapeContents content : TapeContents.values()) {
      if (firstValIsNumber) {
        boolean isMatch = arrOfStr.stream().anyMatch(s -> content.toString().toLowerCase().contains(s.toLowerCase()));
        if (isMatch) {
          contents.add(content);
        }
      } else if (content.toString().toLowerCase().contains(o.toLowerCase().trim())) {
        contents.add(content);
      }
    }
    return contents;
  }

  /**
   * Collects every TapeTypes whose display text contains the input ignoring case: "tape" matches
   * all three, "write" matches RW and READ_ONLY, and no match gives an empty set.
   */
  private Object castValueType(String o) {
  HashSet<Object> types = new HashSet<>();

    for (TapeTypes type : TapeTypes.values()) {
      if (type.toString().toLowerCase().contains(o.toLowerCase().trim())) {
        types.add(type);
      }
    }
    return types;
  }
}
