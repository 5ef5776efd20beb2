/*
 * Dispatches node creation to a create(X, boolean) overload chosen by reflection from the item's
 * resolved class. On first sight of a class, the overload with the most specific fitting parameter
 * is found by walking the factory's class hierarchy, and it is cached in a concurrent map. It is
 * then invoked reflectively, and the exception it throws is unwrapped into
 * InventoryNodeFactoryException. An overload declared in this base class counts as none, so a
 * factory answers only for classes it declares overloads for itself.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.aop.support.AopUtils;

/**
 * Base of the node factories. A factory declares one method
 * {@code InventoryNode create(SomeModel item, boolean fillInExtendedInfo)} per model class it
 * builds nodes for; create(Object, boolean) calls the one whose parameter fits the item most
 * closely. The overloads of the program's own items are declared here, so that the default
 * factory overrides them; they build no node unless overridden.
 */
public abstract class AbstractInventoryNodeFactory implements InventoryNodeFactory {

    /**
     * Only methods with exactly this name are candidates; an overload with any other name never
     * takes part in dispatch.
     */
    private static final String CREATE = "create";

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Keyed by resolved item class and kept per factory instance. computeIfAbsent stores nothing
     * when findCreateMethod returns null, so a class with no overload is searched again on every
     * call.
     */
    private final Map<Class<?>, Method> createMethods = new ConcurrentHashMap<>();

    @Override
    public InventoryNode create(Object item, boolean fillInExtendedInfo) throws InventoryNodeFactoryException {
        if (item == null) {
            throw new InventoryNodeFactoryException("no item to create a node for");
        }
        // Both the cache key and the overload search use this resolved class rather than
        // item.getClass().
        Class<?> itemClass = CommonUtils.resolveClass(item);
        Method method = createMethods.computeIfAbsent(itemClass, this::findCreateMethod);
        // Finding a base-declared overload means no subclass declared one that fits more closely.
        // For example, if a subclass declares only an overload for a supertype of Tenant, a Tenant
        // item still resolves to the base create(Tenant, boolean) and is refused here, before
        // invocation.
        if (method == null || method.getDeclaringClass() == AbstractInventoryNodeFactory.class) {
            throw new InventoryNodeFactoryException("no inventory node for " + itemClass.getName()
                    + " in " + getClass().getSimpleName());
        }
        try {
            // Works for protected and private overloads because findCreateMethod made the method
            // accessible. The flag is autoboxed for invoke.
            return (InventoryNode) method.invoke(this, item, fillInExtendedInfo);
        } catch (InvocationTargetException e) {
            // The overload's own exception becomes the cause directly, so a
            // FeatureNotSupportedException or runtime failure inside an overload isn't hidden
            // behind the reflection wrapper.
            throw new InventoryNodeFactoryException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new InventoryNodeFactoryException(e);
        }
    }

    /**
     * The node of the item without the details that are costly to read, as the node type the
     * caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T extends InventoryNode> T create(Object item) throws InventoryNodeFactoryException {
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) create(item, false);
    }

    /**
     * The create(X, boolean) method of this factory's class or its superclasses with the most
     * specific X that the item class is assignable to, or null.
     */
    private Method findCreateMethod(Class<?> itemClass) {
        Method best = null;
        // AopUtils.getTargetClass yields the class behind a Spring proxy, so the real factory's
        // overloads are searched. The walk goes from the subclass up to, but not including,
        // Object.
        for (Class<?> c = AopUtils.getTargetClass(this); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                // Skips anything that isn't create(X, boolean) returning an InventoryNode type. It
                // also skips X == Object, which is the dispatching entry point itself and would
                // recurse, any X the item can't be passed as, and bridge methods.
                if (!CREATE.equals(method.getName()) || parameters.length != 2 || parameters[1] != boolean.class
                        || parameters[0] == Object.class || !parameters[0].isAssignableFrom(itemClass)
                        || !InventoryNode.class.isAssignableFrom(method.getReturnType()) || method.isBridge()) {
                    continue;
                }
                // A candidate replaces the best only if its parameter is strictly more specific.
                // Equal or unrelated parameter types keep the first one found, and the walk starts
                // at the subclass, so a subclass override beats the base overload of the same
                // type. For an item of class B extending A, with overloads for A and B, B wins in
                // either order.
                if (best == null || best.getParameterTypes()[0].isAssignableFrom(parameters[0])
                        && best.getParameterTypes()[0] != parameters[0]) {
                    best = method;
                }
            }
        }
        if (best != null) {
            // Lets the reflective call reach protected overloads in subclasses from this class's
            // code.
            best.setAccessible(true);
        }
        return best;
    }

    // The program's own items; DefaultInventoryNodeFactory builds their nodes.

    protected InventoryNode create(Tenant tenant, boolean fillInExtendedInfo) {
        // Dispatch never runs these base bodies, because create(Object, boolean) refuses
        // base-declared methods first. They only run on a direct call, throwing
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException("no inventory node for Tenant in " + getClass().getSimpleName());
    }

    protected InventoryNode create(TenantDraft tenantDraft, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for TenantDraft in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Job job, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Job in " + getClass().getSimpleName());
    }

    protected InventoryNode create(ADDomain adDomain, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for ADDomain in " + getClass().getSimpleName());
    }

    protected InventoryNode create(ADGroup group, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for ADGroup in " + getClass().getSimpleName());
    }

    protected InventoryNode create(User user, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for User in " + getClass().getSimpleName());
    }

    protected InventoryNode create(JobObject jobObject, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for JobObject in " + getClass().getSimpleName());
    }

    protected InventoryNode create(ChildJobObject childJobObject, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for ChildJobObject in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Group group, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Group in " + getClass().getSimpleName());
    }

    protected InventoryNode create(TransporterHost th, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for TransporterHost in " + getClass().getSimpleName());
    }

    protected InventoryNode create(BackupRepository br, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for BackupRepository in " + getClass().getSimpleName());
    }

    protected InventoryNode create(BackupObject bo, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for BackupObject in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Savepoint sp, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Savepoint in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Disk disk, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Disk in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Nic nic, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Nic in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Credential credential, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Credential in " + getClass().getSimpleName());
    }

    protected InventoryNode create(Certificate certificate, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for Certificate in " + getClass().getSimpleName());
    }

    protected InventoryNode create(VirtualContainer virtualContainer, boolean fillInExtendedInfo) {
        throw new FeatureNotSupportedException("no inventory node for VirtualContainer in " + getClass().getSimpleName());
    }

    @Override
    public String createNameWithDescription(BackupObjectNode node) {
        // The base keeps every node's name, since null tells callers to leave it as it is.
        return null;
    }

    /**
     * True when one of the target storages is a repository in a SaaS storage.
     */
    public boolean hasSaaSRepository(List<String> targetStorageVids) {
        // Answers false for any list, empty or null included, because the argument is never read
        // unless a subclass overrides this.
        return false;
    }
}
