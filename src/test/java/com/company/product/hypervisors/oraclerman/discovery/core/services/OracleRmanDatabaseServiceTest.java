package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.rman.OracleRmanExecuteScriptService;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OracleRmanDatabaseServiceTest {

    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @Test
    void savepointOutputThatCannotBeParsedFailsAndKeepsTheStoredSavepoints() {
        OracleRmanDatabaseService service = new OracleRmanDatabaseService();
        inject(service, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        inject(service, "gr", new GenericResolver() {
            @Override
            public void write(ExecuteClosure closure) throws Exception {
                closure.execute();
            }

            @Override
            public <S, T extends S> T reattach(S item) {
                return (T) item;
            }

            @Override
            public <T> T save(T item) {
                return item;
            }
        });
        // an incremental backup set whose first data line lacks its columns
        inject(service, "oracleRmanExecuteScriptService", new OracleRmanExecuteScriptService() {
            @Override
            public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) {
                return ExecuteCommandResponse.success("BS Key  Type LV Size\n7 Incr\n");
            }
        });
        OracleRmanDatabase database = new OracleRmanDatabase().setName("orcl").setTimezone("+0000").setSavepoints(new ArrayList<>());
        database.getSavepoints().add(new OracleRmanDatabaseSavepoint().setId(1L).setKey("1"));

        assertThrows(OracleRmanDiscoveryServiceException.class, () -> service.discoverSavepoints(database));
        assertEquals(1, database.getSavepoints().size());
    }

    @Test
    void theLastFullBackupDateIsTheLevelZeroSetsAndPassesOverAFullSetWithoutLevel() {
        OracleRmanDatabaseService service = new OracleRmanDatabaseService();
        inject(service, "gr", new GenericResolver() {
            @Override
            public <S, T extends S> T reattach(S item) {
                return (T) item;
            }
        });
        DateTime levelZeroTime = new DateTime(2024, 1, 1, 0, 0, DateTimeZone.UTC);
        OracleRmanDatabase database = new OracleRmanDatabase().setName("orcl").setSavepoints(new ArrayList<>());
        database.getSavepoints().add(new OracleRmanDatabaseSavepoint().setKey("1").setLevel(0).setScnTime(levelZeroTime));
        // a "Full" backup set, such as a control file autobackup, has no level
        database.getSavepoints().add(new OracleRmanDatabaseSavepoint().setKey("2").setScnTime(levelZeroTime.plusHours(1)));

        assertEquals(levelZeroTime, service.getLastFullBackupDate(database));
    }
}
