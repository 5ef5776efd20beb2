/*
 * Input for building the recovered users report: the agent session to close afterwards, the
 * restored users with their assigned passwords, and the client's time zone.
 */
package com.company.product.services.rts.msad.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * Asks for the report of the users an Active Directory recovery restored, with the passwords
 * they were given.
 */
@Data
@Accessors(chain = true)
public class CreateRecoveredUserReportRequest {

    /**
     * The agent session the users were recovered through; it is closed once the report is made.
     */
    private String sessionUuid;

    /**
     * The users recovered, as an array of MsAdUserInfo.
     */
    private Object recoveredUsers;

    private DateTimeZone clientZone;
}
