/*
 * Plain data holder for the counts of user, group and other mailboxes, teams, group, personal and
 * non-personal sites, and drives of one account, each an int that reads 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Ms365Account {

    private int noOfMS365UserMailboxes;

    private int noOfMS365GroupMailboxes;

    private int noOfMS365OtherMailboxes;

    private int noOfMS365Teams;

    private int noOfMS365GroupSites;

    private int noOfMS365PersonalSites;

    private int noOfMS365NonPersonalSites;

    private int noOfMS365OneDrives;
}
