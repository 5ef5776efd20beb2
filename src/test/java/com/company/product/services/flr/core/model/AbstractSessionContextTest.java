/*
 * Checks how a FlrSessionContext finds the application session opened at or above an item path.
 * open registers an OlrSessionInfo under its path in the context's own session map with no live
 * OlrSession, so only path matching is under test.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractSessionContextTest {

    private final FlrSessionContext context = new FlrSessionContext("session-1");

    private OlrSessionInfo open(String path, FlrConstants.APP_TYPE type) {
        // The cast selects the constructor overload that takes an OlrSession.
        OlrSessionInfo info = new OlrSessionInfo(type, path, (OlrSession) null);
        context.getOlrSessions().put(path, info);
        return info;
    }

    @Test
    void anItemPathIsServedByTheApplicationSessionOpenedAboveIt() {
        OlrSessionInfo sql = open("/disk1/part1/sql", FlrConstants.APP_TYPE.MS_SQL);
        open("/disk1/part1/mail", FlrConstants.APP_TYPE.EXCHANGE);

        assertSame(sql, context.getOlrSessionInfo("/disk1/part1/sql/db/table"));
        assertSame(sql, context.getOlrSessionInfo("/disk1/part1/sql"));
        assertNull(context.getOlrSessionInfo("/disk1/part1/files/a.txt"));

        // The IgnoreRootPath lookup skips the session's own root path and matches only items
        // strictly below it.
        assertNull(context.getOlrSessionIgnoreRootPath("/disk1/part1/sql"));
        assertSame(sql, context.getOlrSessionIgnoreRootPath("/disk1/part1/sql/db"));
    }

    @Test
    void aSiblingWhoseNameStartsLikeTheSessionPathIsNotInThatSession() {
        open("/disk1/part1/sql", FlrConstants.APP_TYPE.MS_SQL);

        // Matching goes by whole path segments, so sql2 does not fall under the sql session even
        // though its name starts the same.
        assertNull(context.getOlrSessionInfo("/disk1/part1/sql2/a.txt"));
        assertNull(context.getOlrSessionIgnoreRootPath("/disk1/part1/sql2/a.txt"));
    }

    @Test
    void itemsOfOneDownloadMustComeFromASingleApplicationSession() {
        open("/disk1/part1/sql", FlrConstants.APP_TYPE.MS_SQL);
        open("/disk1/part1/mail", FlrConstants.APP_TYPE.EXCHANGE);

        assertTrue(context.doPathsBelongToSingleSession(List.of("/disk1/part1/sql/db/t1", "/disk1/part1/sql/db/t2")));
        assertTrue(context.doPathsBelongToSingleSession(List.of("/disk1/part1/mail/inbox")));
        // Items from two different sessions fail the check, even though each path on its own
        // matches a session.
        assertFalse(context.doPathsBelongToSingleSession(List.of("/disk1/part1/sql/db/t1", "/disk1/part1/mail/inbox")));
    }
}
