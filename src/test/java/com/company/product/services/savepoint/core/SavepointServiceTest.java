/*
 * Tests SavepointService directly, without a container. service() builds a fresh instance and sets
 * its private gr field by reflection to a resolver that returns items unchanged, so calls that
 * reattach savepoints work on plain objects. Savepoints are made by sp at whole-hour offsets from
 * one base time, so creation order equals list order. The tests cover finding chains of full and
 * incremental savepoints, detecting corruption in the latest chain, expiring immutable locks
 * against the repository clock, and counting and picking full savepoints.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SavepointServiceTest {

    /**
     * Only the hour offsets from this base time matter to the assertions.
     */
    private static final DateTime T0 = new DateTime(2024, 3, 1, 10, 0);

    /** Hands back the detached object as it is: no session in these tests. */
    private static class DetachedResolver extends GenericResolver {
        @Override
        @SuppressWarnings("unchecked")
        public <S, T extends S> T reattach(S item) {
            // Unchecked cast: the same instance is handed back, typed as T.
            return (T) item;
        }
    }

    private static SavepointService service() {
        SavepointService service = new SavepointService();
        // The field is looked up by name, so renaming gr in SavepointService makes every test fail
        // here.
        Field field = ReflectionUtils.findField(SavepointService.class, "gr");
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, service, new DetachedResolver());
        return service;
    }

    private static Savepoint sp(int hour, Savepoint.TYPE type) {
        return new Savepoint().setCreated(T0.plusHours(hour)).setType(type);
    }

    private static BackupObject backupObject(Savepoint... savepoints) {
        // Copied into an ArrayList, so the object holds a resizable list rather than the
        // fixed-size Arrays.asList view.
        return new BackupObject().setSavepoints(new ArrayList<>(Arrays.asList(savepoints)));
    }

    @Test
    void aSavepointChainRunsFromItsFullUpToTheNextFull() {
        List<Savepoint> savepoints = Arrays.asList(sp(0, Savepoint.TYPE.FULL), sp(1, Savepoint.TYPE.INCREMENTAL),
                sp(2, Savepoint.TYPE.INCREMENTAL), sp(3, Savepoint.TYPE.FULL), sp(4, Savepoint.TYPE.INCREMENTAL));
        // The map resolves a creation time to its savepoint, and the list keeps creation order;
        // getSavepointChain takes both.
        Map<DateTime, Savepoint> map = new HashMap<>();
        List<DateTime> created = new ArrayList<>();
        for (Savepoint savepoint : savepoints) {
            map.put(savepoint.getCreated(), savepoint);
            created.add(savepoint.getCreated());
        }

        // From the incremental at hour 1, the chain reaches back to the full at hour 0 and forward
        // up to, but not including, the next full at hour 3, giving hours 0–2. From hour 4 the
        // chain is hours 3–4. A time before every savepoint gives an empty chain.
        assertEquals(created.subList(0, 3), service().getSavepointChain(created.get(1), map, created));
        assertEquals(created.subList(3, 5), service().getSavepointChain(created.get(4), map, created));
        assertEquals(Collections.emptyList(), service().getSavepointChain(T0.minusDays(1), map, created));
    }

    @Test
    void onlyACorruptedOrMissingSavepointOfTheLatestChainMakesTheLastSavepointUnusable() throws Exception {
        // The latest chain is hours 0–2, and its hour-1 incremental is NOT_FOUND, so the result is
        // true with that state as the second value.
        BackupObject corruptedIncremental = backupObject(sp(0, Savepoint.TYPE.FULL),
                sp(1, Savepoint.TYPE.INCREMENTAL).setCheckState(Savepoint.CHECK_STATE.NOT_FOUND), sp(2, Savepoint.TYPE.INCREMENTAL));
        assertEquals(Boolean.TRUE, service().getLastSavepointCorruptedOrNotFound(corruptedIncremental).getOne());
        assertEquals(Savepoint.CHECK_STATE.NOT_FOUND, service().getLastSavepointCorruptedOrNotFound(corruptedIncremental).getTwo());

        // The corrupted full at hour 0 belongs to an older chain because the full at hour 1 starts
        // the latest one, so the result is false.
        BackupObject corruptedOlderChain = backupObject(sp(0, Savepoint.TYPE.FULL).setCheckState(Savepoint.CHECK_STATE.CORRUPTED),
                sp(1, Savepoint.TYPE.FULL), sp(2, Savepoint.TYPE.INCREMENTAL));
        assertEquals(Boolean.FALSE, service().getLastSavepointCorruptedOrNotFound(corruptedOlderChain).getOne());

        // A lone full in REMOVED state also counts as unusable, while an object with no savepoints
        // gives false.
        BackupObject oldestBeingRemoved = backupObject(sp(0, Savepoint.TYPE.FULL).setRemovalState(Savepoint.REMOVAL_STATE.REMOVED));
        assertEquals(Boolean.TRUE, service().getLastSavepointCorruptedOrNotFound(oldestBeingRemoved).getOne());

        assertEquals(Boolean.FALSE, service().getLastSavepointCorruptedOrNotFound(backupObject()).getOne());
    }

    @Test
    void anImmutableLockIsMeasuredOnTheRepositoryClock() {
        DateTime serverTime = new DateTime(2030, 1, 1, 10, 0);
        // The lock ends two hours after the repository's time.
        Savepoint locked = sp(0, Savepoint.TYPE.FULL).setImmutableExpired(serverTime.plusHours(2));

        // The result is the local now plus the remaining two hours, so it is bounded by clock
        // readings taken just before and after the call.
        long before = DateTime.now().getMillis();
        DateTime expires = service().getImmutableExpiredDate(locked, serverTime);
        long after = DateTime.now().getMillis();
        long twoHours = 2 * 3600 * 1000L;
        assertTrue(expires.getMillis() >= before + twoHours && expires.getMillis() <= after + twoHours);
        assertTrue(service().isImmutableSavepoint(locked, serverTime));
        assertFalse(service().isImmutableExpired(locked, serverTime));

        // Three hours later on the repository clock the lock has passed, so there is no date and
        // it reads expired. Without a repository time no date is returned.
        DateTime laterServerTime = serverTime.plusHours(3);
        assertNull(service().getImmutableExpiredDate(locked, laterServerTime));
        assertTrue(service().isImmutableExpired(locked, laterServerTime));
        assertNull(service().getImmutableExpiredDate(locked, null));
    }

    @Test
    void fullSavepointsAreCountedAsCorruptedOrUsableAndTheNewestUsableFullIsFound() {
        Savepoint oldFull = sp(0, Savepoint.TYPE.FULL);
        Savepoint corruptedFull = sp(1, Savepoint.TYPE.FULL).setCheckState(Savepoint.CHECK_STATE.CORRUPTED);
        Savepoint removedFull = sp(3, Savepoint.TYPE.FULL).setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.REMOVED);
        List<Savepoint> savepoints = Arrays.asList(oldFull, corruptedFull, sp(2, Savepoint.TYPE.INCREMENTAL),
                removedFull, sp(4, Savepoint.TYPE.INCREMENTAL));

        // The fulls at hours 1 and 3 count as corrupted; hour 3 counts as corrupted through
        // REMOVED even though its check is NEUTRAL. Only hour 0 is healthy, and the last of each
        // kind is the latest by creation.
        CollectFullSavepointsCorruptionStateResponse state = service().collectFullSavepointsCorruptionState(savepoints);
        assertEquals(2, state.getCorrupted());
        assertEquals(1, state.getHealthy());
        assertSame(removedFull, state.getLastCorruptedSp());
        assertSame(oldFull, state.getLastUncorruptedSp());

        // The newest usable full is hour 0 because both later fulls are excluded. Asking for the
        // newest CORRUPTED full gives hour 1, not the removed one. A list holding only a corrupted
        // full has no valid full.
        assertSame(oldFull, service().getLastFullValidSavepoint(savepoints));
        assertSame(corruptedFull, service().getLastFullInvalidSavepoint(savepoints, Savepoint.CHECK_STATE.CORRUPTED));
        assertNull(service().getLastFullValidSavepoint(Collections.singletonList(corruptedFull)));
    }
}
