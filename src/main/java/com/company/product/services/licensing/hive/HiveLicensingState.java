/*
 * Holds, as a mutable bean with chained setters, the values that SystemDataHive.load reads from
 * the hive file. The install date and time worked stay null when absent, while the int restore
 * counter defaults to 0.
 */
package com.company.product.services.licensing.hive;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The licensing state of the master as the hive keeps it apart from the database: the license it
 * belongs to, its install date, the time worked under it and the system restore counter.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class HiveLicensingState {

    private String licenseUuid;
    private DateTime installDate;
    private Long timeWorked;
    private int restoreCounter;
}
