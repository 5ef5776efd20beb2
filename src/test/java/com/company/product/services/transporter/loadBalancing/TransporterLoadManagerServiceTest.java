/*
 * Checks how TransporterLoadManagerService splits one transporter's capacity between jobs and
 * non-job work. A small in-memory resolver supplies transporters by id. Before each test a tenant
 * identifier is set and a new service gets that resolver, an alerter and a licensing service;
 * after each test the identifier is cleared. A job is first registered, which gives a LoadResult,
 * and then load is assigned per transporter and load type. The granted units and the summary total
 * show the effect of a job limit and of the additional load factor.
 */
package com.company.product.services.transporter.loadBalancing;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.transporterHost.model.TransporterHost.LOAD_TYPE;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransporterLoadManagerServiceTest {

    private static final String TENANT = "load-test-tenant";

    /** The transporters of the test by id: no database here. */
    private static class Transporters extends GenericResolver {
        /**
         * Hosts keyed by id; the service reads them only through get below.
         */
        private final Map<Long, TransporterHost> hosts = new HashMap<>();

        /**
         * Builds a host with a load factor and an additional load factor that may be null,
         * replacing any host with the same id; returns this so adds can be chained.
         */
        Transporters add(long id, int loadFactor, Integer additionalLoadFactor) {
            hosts.put(id, new TransporterHost().setId(id).setName("th" + id).setLoadFactor(loadFactor).setAdditionalLoadFactor(additionalLoadFactor));
            return this;
        }

        /**
         * Only lookup by id is served; the unchecked cast holds because only TransporterHost
         * values are stored.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> clazz, Long id) {
            return (T) hosts.get(id);
        }
    }

    private final Transporters transporters = new Transporters();
    private TransporterLoadManagerService service;

    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @BeforeEach
    void setUp() {
        // Set before the service is built, so it is in place for everything the test calls.
        MultitenancyInfoService.setTenantIdentifier(TENANT);
        service = new TransporterLoadManagerService();
        inject(service, "gr", transporters);
        inject(service, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        // no licence state: the queue keeps its registration order
        inject(service, "licensingService", new LicensingService());
    }

    @AfterEach
    void tearDown() {
        // Clearing with null keeps this tenant from carrying over into later tests.
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

    /**
     * A request for a number of units of one load type on one transporter, keyed by that
     * transporter's id.
     */
    private static Map<Long, LoadDetailsRequestHolder> load(long transporterId, LOAD_TYPE type, int units) {
        return Collections.singletonMap(transporterId, new LoadDetailsRequestHolder().setLoadFor(type, units));
    }

    private LoadResult register(long jobId, Integer limit) {
        // Registers a single job run with false as the second argument and an optional limit, and
        // returns the one LoadResult for its one request description.
        return service.registerJobRun(jobId, false, limit, Collections.singletonList(new RequestDescription("job " + jobId, jobId)), null).get(0);
    }

    private AssignLoadResponse assign(long jobId, Integer limit, Map<Long, LoadDetailsRequestHolder> requested) {
        // Registration must come first because the assignment takes the registered LoadResult.
        return service.assignJobLoad(register(jobId, limit), null, null, requested, false, null);
    }

    private static int units(AssignLoadResponse response, long transporterId, LOAD_TYPE type) {
        // Reads back the granted units; if nothing was allocated on that transporter, the lookup
        // gives null and this throws.
        return response.getAllocatedLoad().get(transporterId).getLoadFor(type);
    }

    @Test
    void aJobLimitCapsItsShareAndHighPriorityWorkMayUseTheReserve() {
        // Transporter 2 with load factor 8 and an additional load factor of 2.
        transporters.add(2, 8, 2);

        // Job 40 asks for 5 units under a limit of 2 and receives 2.
        AssignLoadResponse limited = assign(40, 2, load(2, LOAD_TYPE.GENERIC_TASK, 5));
        assertEquals(2, units(limited, 2, LOAD_TYPE.GENERIC_TASK));
        // Job 50 has no limit and asks for 7; 8 minus the 2 already taken leaves 6, so it gets 6
        // without reaching the additional factor.
        assertEquals(6, units(assign(50, null, load(2, LOAD_TYPE.GENERIC_TASK, 7)), 2, LOAD_TYPE.GENERIC_TASK));

        // The final true lets this request go past the load factor: 2 + 6 + 1 = 9 exceeds 8 but
        // fits within 8 + 2 = 10, so it is satisfied.
        AssignLoadResponse urgent = service.assignNonJobLoad(new RequestDescription("urgent", 1L), null, null,
                load(2, LOAD_TYPE.GENERIC_TASK, 1), true);
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, urgent.getResult());
        // A total of 9 shows that both job shares and the extra unit are counted on the host.
        assertEquals(9, service.getSummary(transporters.get(TransporterHost.class, 2L)).getTotalLoad());
    }
}
