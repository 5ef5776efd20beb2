/*
 * Resolves and runs the router's remote calls. The first lookup scans the Spring context chain
 * once and caches, per action name, the bean and its callable methods; every later lookup only
 * reads that cache. A caller resolves a call with getMetadata or getMethod and runs it with
 * dispatch, which invokes the Method reflectively on the cached bean and maps failures to the two
 * support exceptions. getActions returns a sorted copy for listing, and getTypeAdaptors collects
 * the JSON subtype adaptors from the same context chain. Spring must set the context before any of
 * these calls.
 */
package com.company.product.direct.server.rpc;

import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * The actions that the router can call: every Spring bean marked {@link RemotingApiAction}, in
 * this context and its parents, found at the first use. An action is named after its API
 * interface; its methods are those of the interface whose implementation is marked
 * {@link RemotingApiMethod}.
 */
@Service
public class RemotingSupportService implements ApplicationContextAware {

    /**
     * Shared by all scans. It reads parameter names from the implementing class's compiled methods
     * and returns null when the class file does not carry them.
     */
    private static final ParameterNameDiscoverer PARAMETER_NAMES = new DefaultParameterNameDiscoverer();

    private ApplicationContext applicationContext;
    /**
     * Null until the first lookup, then set once to the scanned map. It is volatile so the
     * double-checked locking in actions() publishes a fully built map to other threads.
     */
    private volatile Map<String, Action> actions;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // scan() walks the context chain starting here. A lookup made before this is set would
        // find no context and cache an empty action map for good.
        this.applicationContext = applicationContext;
    }

    /**
     * The actions by name, and their methods by name, sorted.
     */
    public Map<String, Map<String, RemotingMethod>> getActions() {
        // The outer TreeMap and each inner TreeMap are fresh copies sorted by name. Changes a
        // caller makes to the result never reach the cache, and the inner maps are read-only.
        Map<String, Map<String, RemotingMethod>> result = new TreeMap<>();
        for (Map.Entry<String, Action> entry : actions().entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableMap(new TreeMap<>(entry.getValue().methods)));
        }
        return result;
    }

    public Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        return getMetadata(action, method).getMethod();
    }

    public RemotingMethod getMetadata(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        Action a = actions().get(action);
        // An unknown action and an unknown method of a known action fail the same way, with a
        // message naming "Action.method".
        RemotingMethod result = a == null ? null : a.methods.get(method);
        if (result == null) {
            throw new ExtDirectSupportNoSuchSignatureException("No such method: " + action + "." + method);
        }
        return result;
    }

    /**
     * Calls the method of the action's bean.
     *
     * @throws ExtDirectSupportInvocationException with what the method threw
     */
    public Object dispatch(String action, Method method, Object[] parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        // The bean is chosen by action name only, so the Method must be one that bean implements.
        // Otherwise invoke throws IllegalArgumentException, which is reported below as a missing
        // signature.
        Action a = actions().get(action);
        if (a == null) {
            throw new ExtDirectSupportNoSuchSignatureException("No such action: " + action);
        }
        // A null array skips the count check; Method.invoke treats null as no arguments. A
        // non-null array must fit exactly: three values for a method with two parameters fail
        // here, before anything is invoked.
        if (parameters != null && parameters.length != method.getParameterCount()) {
            throw new ExtDirectSupportNoSuchSignatureException("Wrong number of arguments for " + action + "." + method.getName());
        }
        try {
            return method.invoke(a.bean, parameters);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the cause is the exception the action method
            // itself threw.
            throw new ExtDirectSupportInvocationException(e.getTargetException());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // Also covers arguments of the wrong type and nulls passed to primitive parameters,
            // which invoke rejects with IllegalArgumentException.
            throw new ExtDirectSupportNoSuchSignatureException("Cannot call " + action + "." + method.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The subtype adaptors of the call arguments: the beans of that class.
     */
    public List<RuntimeTypeAdaptor> getTypeAdaptors() {
        List<RuntimeTypeAdaptor> result = new ArrayList<>();
        // getBeansOfType on a context does not include its ancestors' beans, so each level is
        // queried in turn, starting with this context.
        for (ApplicationContext context = applicationContext; context != null; context = context.getParent()) {
            result.addAll(context.getBeansOfType(RuntimeTypeAdaptor.class).values());
        }
        return result;
    }

    private Map<String, Action> actions() {
        // Reads the volatile field once, so the fast path needs no lock. The null check is
        // repeated under the lock so that two threads racing on the first call still scan only
        // once.
        Map<String, Action> result = actions;
        if (result == null) {
            synchronized (this) {
                if (actions == null) {
                    actions = scan();
                }
                result = actions;
            }
        }
        return result;
    }

    private Map<String, Action> scan() {
        Map<String, Action> result = new LinkedHashMap<>();
        // Child contexts come before their parents, and a name already taken is skipped below, so
        // a child's action hides a parent's action with the same name.
        for (ApplicationContext context = applicationContext; context != null; context = context.getParent()) {
            for (Object bean : context.getBeansWithAnnotation(RemotingApiAction.class).values()) {
                // A proxied bean's own class may not carry the annotation. The annotation is
                // therefore looked up on the target class, with its superclasses and interfaces
                // included.
                Class<?> targetClass = AopUtils.getTargetClass(bean);
                RemotingApiAction annotation = AnnotationUtils.findAnnotation(targetClass, RemotingApiAction.class);
                if (annotation == null) {
                    continue;
                }
                Class<?> api = annotation.value();
                // Only the simple name is used. Two API interfaces with the same simple name in
                // different packages collide, and the one found first is kept.
                String name = api.getSimpleName();
                if (result.containsKey(name)) {
                    continue;
                }
                Action action = new Action(bean);
                // getMethods includes methods inherited from super-interfaces. Methods are keyed
                // by name alone, so of overloaded methods only the last one put remains.
                for (Method method : api.getMethods()) {
                    RemotingApiMethod methodAnnotation = findMethodAnnotation(targetClass, method);
                    if (methodAnnotation != null) {
                        // The names come from the implementing class's method rather than the
                        // interface's, because the interface method's names are less likely to be
                        // readable.
                        String[] parameterNames = PARAMETER_NAMES.getParameterNames(ClassUtils.getMostSpecificMethod(method, targetClass));
                        action.methods.put(method.getName(), new RemotingMethod(name, method, methodAnnotation, parameterNames));
                    }
                }
                result.put(name, action);
            }
        }
        return result;
    }

    /**
     * Looks for the annotation first on the bean class's public method with the same signature,
     * then on the interface method. A signature the class has no public method for yields null, so
     * that method is not exposed.
     */
    private static RemotingApiMethod findMethodAnnotation(Class<?> targetClass, Method apiMethod) {
        try {
            Method implementation = targetClass.getMethod(apiMethod.getName(), apiMethod.getParameterTypes());
            RemotingApiMethod annotation = AnnotationUtils.findAnnotation(implementation, RemotingApiMethod.class);
            return annotation != null ? annotation : AnnotationUtils.findAnnotation(apiMethod, RemotingApiMethod.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A scanned action: the bean that receives the calls and its callable methods by name. The
     * methods map is filled only during scan() and only read after the volatile field publishes
     * it.
     */
    private static final class Action {
        private final Object bean;
        private final Map<String, RemotingMethod> methods = new LinkedHashMap<>();

        private Action(Object bean) {
            this.bean = bean;
        }
    }
}
