/*
 * Only the enablement check declares the checked exception; liveChatSessionStarted declares none,
 * so its callers need no try block.
 */
package com.company.product.api.services.util.livechat;

/**
 * Remoting API of the LiveChatManagement action; LiveChatFacade implements it.
 */
public interface LiveChatManagement {

    boolean isEnabledForMasterTenant() throws LiveChatManagementException;

    void liveChatSessionStarted();
}
