/*
 * Adds nothing to the parent session: it passes the database path straight through, so every call
 * behaves exactly as the parent's does.
 */
package com.company.product.emulation.flr;

/**
 * Emulated recovery session on a Microsoft 365 backup. The mailboxes of an Office 365 backup are
 * Exchange mailboxes, so it serves the emulated Exchange content.
 */
public class Office365EmulatedSession extends ExchangeOlrEmulatedSession {

    public Office365EmulatedSession(String dbPath) {
        super(dbPath);
    }
}
