/*
 * Checks FederatedRepositoryMemberSelectorService.selectTargetRepositoryMember, which picks the
 * member of a federated repository that should receive a backup. The service is wired by hand with
 * a real priority calculator, transporter load manager, lock service and operation service. The
 * resolver, backup service and settings are stubs that read the test's members and freeSpace maps.
 * member() registers a repository with its transporter load factor, free space and attached flag,
 * and backupIn builds the target backup whose savepoints name the repositories holding its chain.
 * The tests assert the chosen repository, the required space, the excluded ids and the failure
 * reason.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.util.operation.OperationServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FederatedRepositoryMemberSelectorServiceTest {

    /**
     * The only setting the stubbed SettingsService answers, and the tests' free-space figures sit
     * on either side of it: 10 and 999 below, 50,000 and up above.
     */
    private static final long MIN_FREE_SPACE = 1000L;

    /**
     * Passed as the parent in every selection, and it has no id.
     */
    private final BackupRepository federated = new BackupRepository().setName("federated");
    /**
     * Keyed by repository id, and shared by the resolver stub and the backup service stub.
     */
    private final Map<Long, BackupRepository> members = new HashMap<>();
    /**
     * Read through ReportedSpace.getFreeSpace, so a test changes a member's space by putting a new
     * value here, as the third test does.
     */
    private final Map<Long, Long> freeSpace = new HashMap<>();

    /** Free space as the repositories report it, with nothing reserved. */
    private class ReportedSpace extends FederatedRepositorySpaceUsageStatisticService {
        /**
         * 500 for a full backup and 100 otherwise, whatever the source or target, and the tests
         * compare getSpaceRequired with these two figures.
         */
        @Override
        public Long calculateRequireSpace(Identifiable sourceItem, BackupObject targetBackupObject, boolean isFullBackup) {
            return isFullBackup ? 500L : 100L;
        }

        /**
         * Returns null for an id that member() never registered.
         */
        @Override
        public Long getFreeSpace(BackupRepository br) {
            return freeSpace.get(br.getId());
        }
    }

    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @BeforeEach
    void setUp() {
        // tearDown clears this with the method that accepts null, so the next test does not start
        // under this tenant.
        MultitenancyInfoService.setTenantIdentifier("federated-test-tenant");
    }

    @AfterEach
    void tearDown() {
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

    /**
     * Builds a fresh object graph on every call, so each select gets new lock and operation
     * services, and within a test only members and freeSpace carry over between calls.
     */
    private FederatedRepositoryMemberSelectorService service() {
        AlerterImpl alerter = new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null);
        ReportedSpace space = new ReportedSpace();
        // The calculator reads transporter load through this manager, which needs its own alerter
        // and licensing service injected first.
        TransporterLoadManagerService loads = new TransporterLoadManagerService();
        inject(loads, "alerter", alerter);
        inject(loads, "licensingService", new LicensingService());
        FederatedRepositoryPriorityCalculatorService calculator = new FederatedRepositoryPriorityCalculatorService();
        inject(calculator, "federatedRepositorySpaceUsageStatisticService", space);
        inject(calculator, "transporterLoadManagerService", loads);
        LockService lockService = new LockService();
        inject(lockService, "alerter", alerter);
        OperationServiceImpl operationService = new OperationServiceImpl();
        inject(operationService, "alerter", alerter);

        FederatedRepositoryMemberSelectorService service = new FederatedRepositoryMemberSelectorService();
        inject(service, "alerter", alerter);
        // An id not in members resolves to null.
        inject(service, "gr", new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz, Long id) {
                return (T) members.get(id);
            }
        });
        // Returns every registered member in HashMap order, so ties must be broken by the service
        // itself, not by list order.
        inject(service, "backupService", new BackupService() {
            @Override
            public List<BackupRepository> getAllFederatedRepositoryMember(BackupRepository federatedRepository) {
                return new ArrayList<>(members.values());
            }
        });
        inject(service, "lockService", lockService);
        inject(service, "operationService", operationService);
        // Any call other than getLongValue with the min-free-space key throws
        // UnsupportedOperationException, so a new settings read in the service fails these tests
        // at once.
        inject(service, "settingsService", Proxy.newProxyInstance(SettingsService.class.getClassLoader(), new Class[]{SettingsService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getLongValue") && "system.repository.min.free.space.byte".equals(args[0])) {
                        return MIN_FREE_SPACE;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
        inject(service, "federatedRepositoryPriorityCalculatorService", calculator);
        // The same ReportedSpace instance goes to the calculator and to the service, so both see
        // the same free space and required space.
        inject(service, "federatedRepositorySpaceUsageStatisticService", space);
        return service;
    }

    /**
     * The transporter and the repository share the id, and the transporter is set as both current
     * and desired. The state is OK with no pending change, so only attached, load factor and free
     * space differ between members.
     */
    private BackupRepository member(long id, int loadFactor, long free, boolean attached) {
        TransporterHost transporter = new TransporterHost().setId(id).setName("th" + id).setLoadFactor(loadFactor)
                .setStateInfo(new com.company.product.services.transporter.transporterHost.model.StateInfo().setWasAutoPoweredOff(false));
        BackupRepository repository = new BackupRepository().setId(id).setName("br" + id).setFederatedRepositoryId(100L)
                .setStateInfo(new StateInfo().setState(Stateful.STATE.OK).setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAttached(attached))
                .setTransporterHost(transporter).setTransporterHostDesired(transporter);
        members.put(id, repository);
        freeSpace.put(id, free);
        return repository;
    }

    /**
     * Savepoints keep the argument order and are all verified, and the tests treat the last id as
     * the repository of the latest backup.
     */
    private static BackupObject backupIn(Long... repositoryIds) {
        List<Savepoint> savepoints = new ArrayList<>();
        for (Long id : repositoryIds) {
            savepoints.add(new Savepoint().setActualRepositoryId(id).setCheckState(Savepoint.CHECK_STATE.VERIFIED));
        }
        return new BackupObject().setSavepoints(savepoints);
    }

    /**
     * Passes false as the boolean argument and hands over the excluded list, which the service may
     * add to.
     */
    private SelectFederatedRepositoryResponse select(BackupObject target, List<Long> excluded) throws Exception {
        return service().selectTargetRepositoryMember(federated, new BackupObject().setName("vm1"), target, false, excluded);
    }

    @Test
    void theLatestRepositoryOfTheBackupIsKeptWhileItIsUsable() throws Exception {
        member(1, 4, 50_000, true);
        BackupRepository latest = member(2, 4, 50_000, true);
        member(3, 4, 50_000, true);

        // Member 2 holds the latest savepoint and has room, so it is kept at the 100 charge, and
        // the two other members remain available.
        SelectFederatedRepositoryResponse response = select(backupIn(1L, 2L), new ArrayList<>());
        assertTrue(response.isSuccess());
        assertSame(latest, response.getBackupRepository());
        assertEquals(100L, response.getSpaceRequired());
        assertEquals(2, response.getAvailableMemberRemain());
    }

    @Test
    void aFullLatestRepositoryIsExcludedAndAMemberHoldingTheBackupChainIsPreferred() throws Exception {
        // Member 1 has the most space and load factor 8, and member 2 has only 10 bytes, which is
        // below MIN_FREE_SPACE.
        member(1, 8, 90_000, true);
        member(2, 4, 10, true);
        BackupRepository holdsChain = member(3, 4, 50_000, true);
        List<Long> excluded = new ArrayList<>();

        SelectFederatedRepositoryResponse response = select(backupIn(3L, 2L), excluded);
        assertSame(holdsChain, response.getBackupRepository());
        // Moving off the latest repository is charged the 500 full figure, even though member 3
        // holds part of the chain.
        assertEquals(500L, response.getSpaceRequired());
        // The rejected latest repository is written into the caller's list.
        assertEquals(Collections.singletonList(2L), excluded);
    }

    @Test
    void withoutABackupTheFreestTransporterThenTheMostSpaceThenTheLowestIdWins() throws Exception {
        member(1, 4, 90_000, true);
        member(2, 8, 50_000, true);
        BackupRepository mostSpace = member(3, 8, 70_000, true);
        // Members 2 and 3, with load factor 8, beat member 1 with 4 despite its 90,000; between
        // them 70,000 beats 50,000.
        assertSame(mostSpace, select(null, new ArrayList<>()).getBackupRepository());

        // With 2 and 3 now equal at 50,000, the lower id 2 wins.
        freeSpace.put(3L, 50_000L);
        assertSame(members.get(2L), select(null, new ArrayList<>()).getBackupRepository());
    }

    @Test
    void withNoUsableMemberTheFailureIsOutOfSpaceOnlyWhenSpaceAloneWasMissing() throws Exception {
        member(1, 4, 10, true);
        member(2, 4, 999, true);
        // 10 and 999 are both under 1000, and space is the only thing lacking, so the failure is
        // out of space.
        SelectFederatedRepositoryResponse outOfSpace = select(null, new ArrayList<>());
        assertFalse(outOfSpace.isSuccess());
        assertTrue(outOfSpace.isOutOfSpace());

        // A detached member with plenty of room changes the reason to CONDITION, because space was
        // no longer the only problem.
        member(3, 4, 90_000, false);
        SelectFederatedRepositoryResponse detached = select(null, new ArrayList<>());
        assertFalse(detached.isSuccess());
        assertEquals(SelectFederatedRepositoryResponse.REASON.CONDITION, detached.getReason());
    }
}
