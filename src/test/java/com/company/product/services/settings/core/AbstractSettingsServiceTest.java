/*
 * Tests SettingsServiceImpl directly against an in-memory H2 table of Setting rows, without the
 * running program. Before each test the service is built by hand. Its GenericResolver gets a fresh
 * session factory and transaction manager through reflection, and its event service is replaced by
 * one that only records events into a list. Reads run inside read, which opens a transaction for
 * them. Saves are called without one, and the service handles its own writes. After each test the
 * factory is closed, which drops the table, and the encryption key property is cleared, so no test
 * sees another's data.
 */
package com.company.product.services.settings.core;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.settings.core.events.SensitiveSettingChangedEvent;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.Setting;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AbstractSettingsServiceTest {

    /**
     * Collects every event that the service sends, in the order sent. It is the same list
     * throughout one test.
     */
    private final List<BasicEvent> events = new ArrayList<>();
    private SessionFactory sessionFactory;
    private TransactionTemplate transaction;
    private SettingsServiceImpl settings;

    /**
     * Sets a field by name through reflection. getDeclaredField finds only fields declared on the
     * target's own runtime class, not inherited ones.
     */
    private static void inject(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The service's encryption relies on this security provider being registered once, before any
     * test runs.
     */
    @BeforeAll
    static void addSecurityProvider() {
        // as the program's start does
        Security.addProvider(new BouncyCastleProvider());
    }

    @BeforeEach
    void createService() throws ReflectiveOperationException {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
        // create-drop builds the Setting table now and drops it when the factory closes. Each test
        // therefore starts with no stored settings.
        sessionFactory = new LocalSessionFactoryBuilder(new DriverManagerDataSource("jdbc:h2:mem:settings-service-test;DB_CLOSE_DELAY=-1", "sa", ""))
                .addAnnotatedClasses(Setting.class)
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        HibernateTransactionManager transactionManager = new HibernateTransactionManager(sessionFactory);
        transaction = new TransactionTemplate(transactionManager);

        // The service reaches the database only through this resolver, so the resolver must hold
        // both the factory and the transaction manager.
        GenericResolver gr = new GenericResolver();
        inject(gr, "sessionFactory", sessionFactory);
        inject(gr, "transactionManager", transactionManager);

        settings = new SettingsServiceImpl();
        settings.gr = gr;
        // Records the event instead of storing or sending it. The null return value is not checked
        // by the service in these tests.
        settings.eventService = new EventService() {
            @Override
            public Event eventInfo(EventConstants.SOURCE source, BasicEvent event) {
                events.add(event);
                return null;
            }
        };
    }

    @AfterEach
    void closeDatabase() {
        sessionFactory.close();
        // Clearing the key keeps the password test's encryption key from reaching later tests.
        System.clearProperty("database.encryption.key");
    }

    /**
     * Runs the call inside a transaction. A checked exception is wrapped in IllegalStateException,
     * which is why the unknown-setting read fails with that exception and carries the service's
     * exception as its cause.
     */
    private <T> T read(Callable<T> call) {
        return transaction.execute(status -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Reads the raw stored column straight from the Setting row with a null owner, bypassing the
     * service's decoding and defaults.
     */
    private String storedValue(String name) {
        return read(() -> settings.gr.getSingleByAttribute(Setting.class, null, "name", name, "ownerId", null).getValue());
    }

    @Test
    void aSettingReadsItsDefaultUntilAValueIsStoredAndOnlyKnownSettingsExist() throws SettingServiceException {
        // With nothing stored, the debug flag reads its built-in "false". The integer read gives 0
        // and ignores the passed default 7.
        assertEquals("false", read(() -> settings.getValue("system.debug.mode.enabled")));
        assertEquals(0, read(() -> settings.getIntegerValue("system.debug.mode.enabled.reset.in", 7)));

        // Silent saves store values without sending events, as the empty event list below shows.
        // "TRUE" reads back as boolean true.
        settings.setValueSilent("system.debug.mode.enabled", "TRUE");
        settings.setValueSilent("system.debug.mode.enabled.reset.in", "");
        assertEquals(true, read(() -> settings.getBooleanValue("system.debug.mode.enabled", false)));
        // An empty stored value makes the integer read fall back to the passed default 7. The
        // string read returns the empty text itself, not its default "x".
        assertEquals(7, read(() -> settings.getIntegerValue("system.debug.mode.enabled.reset.in", 7)));
        assertEquals("", read(() -> settings.getStringValue("system.debug.mode.enabled.reset.in", "x")));
        assertEquals(List.of(), events);

        IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> read(() -> settings.getValue("system.no.such.setting")));
        assertInstanceOf(SettingServiceException.class, unknown.getCause());
        // Saving an unknown name throws the service's exception directly, because no transaction
        // wrapper is involved.
        assertThrows(SettingServiceException.class, () -> settings.setValue("system.no.such.setting", "1"));
    }

    @Test
    void theMonitoringExcessThatThePeriodicLicenceCheckRecordsIsSaved() throws Exception {
        VmwareMonitoringServiceIntegration monitoring = new VmwareMonitoringServiceIntegration();
        inject(monitoring, "settingsService", settings);
        // The excess count 3 for item "0" must end up stored as the text "3" under the
        // integration's setting name.
        monitoring.processExceedMonitoringItem("0", 3);
        assertEquals("3", storedValue(VmwareMonitoringServiceIntegration.EXCEED_ITEM_SETTING));
    }

    @Test
    void aChangeEventFollowsOnlyASaveThatChangesTheValue() throws SettingServiceException {
        // The first save changes the built-in "false" to "true" and sends an event. The repeat
        // sends none, and the change back to "false" sends the second event.
        settings.setValue("system.debug.mode.enabled", "true");
        settings.setValue("system.debug.mode.enabled", "true");
        settings.setValue("system.debug.mode.enabled", "false");

        assertEquals(2, events.size());
        SettingChangedEvent change = (SettingChangedEvent) events.get(1);
        assertEquals("system.debug.mode.enabled", change.getName());
        assertEquals("true", change.getOldValue());
        assertEquals("false", change.getNewValue());

        // The values come as name and value pairs. The debug flag is already "false", so only the
        // reset value of "4" adds an event, giving 3 in all.
        settings.setValues("system.debug.mode.enabled", "false", "system.debug.mode.enabled.reset.in", "4");
        assertEquals(3, events.size());
        assertEquals("4", ((SettingChangedEvent) events.get(2)).getNewValue());
        assertEquals("4", storedValue("system.debug.mode.enabled.reset.in"));
    }

    @Test
    void aPasswordIsStoredEncryptedAndReadBackInPlainText() throws SettingServiceException {
        // The key must be set before the first password save, because the save encrypts with it.
        System.setProperty("database.encryption.key", "test-key");
        assertNull(read(() -> settings.getValue("system.email.pass")));

        settings.setValue("system.email.pass", "s3cret");
        // The repeated identical save sends no event, so exactly one event follows.
        settings.setValue("system.email.pass", "s3cret");

        // The stored column differs from the plain text, yet getValue decrypts it back. The change
        // event is the sensitive kind.
        assertNotEquals("s3cret", storedValue("system.email.pass"));
        assertEquals("s3cret", read(() -> settings.getValue("system.email.pass")));
        assertEquals(1, events.size());
        assertInstanceOf(SensitiveSettingChangedEvent.class, events.get(0));
    }
}
