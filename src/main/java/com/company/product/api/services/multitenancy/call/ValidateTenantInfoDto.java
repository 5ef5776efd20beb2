/*
 * Collects validation failures while a save request is checked. Each add method appends one entry
 * to its own list, and hasError reports whether any list holds anything. Every list starts empty,
 * so a fresh result has no error. hasError and the add methods call the lists directly, so the
 * Lombok setters must not be given null.
 */
package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What keeps a tenant from being saved: the items that can't be assigned or unassigned, the users
 * that can't be added or edited, and the invalid transporter addresses.
 */
@Data
@Accessors(chain = true)
public class ValidateTenantInfoDto {

    /**
     * Same name and type as the draft id in SaveTenantInfoRequest, letting a check and the later
     * save refer to one draft.
     */
    private Long tenantDraftId;

    private List<String> failedAssignedInventories = new ArrayList<>();

    private List<String> failedUnAssignedInventories = new ArrayList<>();

    private List<String> failedAssignedInventoryViaDirectConnect = new ArrayList<>();

    private List<AssignedExistItemsDto> failedAssignedExistInventories = new ArrayList<>();

    private List<String> failedUnAssignedTransporters = new ArrayList<>();

    private List<TransporterHostDto> failedAssignedExistTransporters = new ArrayList<>();

    private List<String> failedAssignedRepos = new ArrayList<>();

    private List<String> failedUnassignedRepos = new ArrayList<>();

    private List<String> failedNewUsers = new ArrayList<>();

    private List<String> failedEditUsers = new ArrayList<>();

    private List<InvalidTransporterPublicIpDto> invalidTransporterPublicIps = new ArrayList<>();

    /**
     * Stops at the first non-empty list. For example, one failed new user alone makes it true,
     * while all eleven empty lists give false.
     */
    public boolean hasError() {
        return !failedAssignedInventories.isEmpty()
                || !failedUnAssignedInventories.isEmpty()
                || !failedAssignedInventoryViaDirectConnect.isEmpty()
                || !failedAssignedExistInventories.isEmpty()
                || !failedUnAssignedTransporters.isEmpty()
                || !failedAssignedExistTransporters.isEmpty()
                || !failedAssignedRepos.isEmpty()
                || !failedUnassignedRepos.isEmpty()
                || !failedNewUsers.isEmpty()
                || !failedEditUsers.isEmpty()
                || !invalidTransporterPublicIps.isEmpty();
    }

    /**
     * Duplicates are kept: adding the same name twice gives two entries, since each list is a
     * plain ArrayList.
     */
    public void addFailedAssignedInventory(String name) {
        failedAssignedInventories.add(name);
    }

    public void addFailedUnAssignedInventory(String name) {
        failedUnAssignedInventories.add(name);
    }

    public void addFailedAssignedInventoryViaDirectConnect(String name) {
        failedAssignedInventoryViaDirectConnect.add(name);
    }

    /**
     * Failures about items the tenant already has carry an AssignedExistItemsDto with a vid and a
     * name, not just a name.
     */
    public void addFailedAssignedExistInventory(AssignedExistItemsDto item) {
        failedAssignedExistInventories.add(item);
    }

    public void addFailedUnAssignedTransporter(String name) {
        failedUnAssignedTransporters.add(name);
    }

    /**
     * Adds one TransporterHostDto per call, like the single-item adders around it.
     */
    public void addFailedAssignedExistTransporters(TransporterHostDto transporter) {
        failedAssignedExistTransporters.add(transporter);
    }

    public void addFailedAssignedRepo(String name) {
        failedAssignedRepos.add(name);
    }

    public void addFailedUnassignedRepo(String name) {
        failedUnassignedRepos.add(name);
    }

    public void addFailedNewUser(String username) {
        failedNewUsers.add(username);
    }

    public void addFailedEditUser(String username) {
        failedEditUsers.add(username);
    }

    /**
     * Appends a whole list at once, unlike the single-item adders. An empty list adds nothing and
     * leaves hasError unchanged, while a null list makes addAll throw NullPointerException.
     */
    public void addInvalidTransporterPublicIps(List<InvalidTransporterPublicIpDto> invalidIps) {
        invalidTransporterPublicIps.addAll(invalidIps);
    }
}
