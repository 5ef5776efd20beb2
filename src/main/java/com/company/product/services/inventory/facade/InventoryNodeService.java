/*
 * Routes inventory requests to pluggable collectors and builds nodes through pluggable node
 * factories, both looked up from IntegrationLocatorService on every call. collect, search and
 * getPaths pick the first collector whose supported views contain the request's view type. list,
 * listVirtualMachine and detectSourceAccount pick the first collector that lists the type by name,
 * falling back to the collector registered for the type's hypervisor. Node building resolves the
 * item's TypeInfo, maps a missing hypervisor type to NONE and calls that type's factory. The get
 * methods wrap every failure in InventoryCollectorException, while create and createWithChildren
 * throw InventoryNodeFactoryException.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The entry to the inventory trees. It hands each request to the collector that builds the
 * requested view or lists the requested type, and builds the node of an item with the node factory
 * of the item's hypervisor type (HvType.NONE for the program's own items).
 */
@Service
public class InventoryNodeService {

    /**
     * A lazy-resolution proxy is injected, so the locator bean is first looked up when one of
     * these methods runs, not when this service is created.
     */
    @Autowired
    @Lazy
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Used only by addNodes, to turn a vid string into its stored item.
     */
    @Autowired
    private GenericResolver gr;

    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        // If no collector supports the view, the call fails with InventoryCollectorException
        // wrapping FeatureNotSupportedException. If several support it, the first in the holder's
        // order wins.
        return getCollector(request.getViewType()).collect(request);
    }

    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        return getCollector(request.getViewType()).search(request);
    }

    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        return getCollector(request.getViewType()).getPaths(request);
    }

    /**
     * With a node given, the collector that lists the node's type lists its children. With none,
     * the nodes of the included types are collected from every collector that lists one of them.
     */
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        // A node type takes precedence, and includeTypes is then ignored: exactly one collector
        // answers.
        if (request.getNodeType() != null) {
            return getCollectorForType(request.getNodeType()).list(request);
        }
        List<InventoryNode> result = new ArrayList<>();
        // A null includeTypes becomes an empty set, which no collector matches, so the result is
        // an empty list rather than a failure.
        Set<String> includeTypes = request.getIncludeTypes() == null ? new HashSet<>() : new HashSet<>(request.getIncludeTypes());
        for (InventoryCollector collector : getCollectors().getIntegrations()) {
            if (listsAnyOf(collector, includeTypes)) {
                // Each matching collector gets the whole request once, even if it lists several of
                // the included types. Results are appended in collector order without removing
                // duplicates.
                result.addAll(collector.list(request));
            }
        }
        return result;
    }

    public List<InventoryNode> listVirtualMachine(String type, Long id) throws InventoryCollectorException {
        // The collector is chosen by type name as in list, so the same fallback to the type's
        // hypervisor applies.
        InventoryCollector collector = getCollectorForType(type);
        try {
            return collector.getVirtualMachines(id, type);
        } catch (InventoryCollectorException e) {
            // Rethrown unchanged so that the general catch below doesn't wrap it a second time.
            // Every other exception from getVirtualMachines, checked or runtime, becomes its
            // cause.
            throw e;
        } catch (Exception e) {
            throw new InventoryCollectorException(e);
        }
    }

    public String detectSourceAccount(String nodeType, String uuid) throws InventoryCollectorException {
        // Collectors that keep the interface's default refuse this call with a wrapped
        // FeatureNotSupportedException.
        return getCollectorForType(nodeType).detectSourceAccount(nodeType, uuid);
    }

    public void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
        // The dto's hypervisor type selects the collector directly, with no search over listable
        // types as in the type-based calls.
        CommonConstants.HvType hvType = DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType());
        InventoryCollector collector;
        try {
            // A hypervisor type with no registered collector surfaces as
            // FeatureNotSupportedException and is rewrapped, so callers see only the collector
            // exception.
            collector = getCollectors().get(hvType);
        } catch (FeatureNotSupportedException e) {
            throw new InventoryCollectorException(e);
        }
        collector.getInventoryDetails(dto);
    }

    /**
     * The node of an item, built by the node factory of the item's hypervisor type.
     */
    public InventoryNode create(Object item) throws InventoryNodeFactoryException {
        // Always without extended info. Factory failures stay InventoryNodeFactoryException here,
        // unlike get, which wraps them.
        return createNode(item, false);
    }

    public InventoryNode createWithChildren(Object item, List<InventoryNode> children) throws InventoryNodeFactoryException {
        // The given children are attached as they are; they are neither built nor checked here.
        return createNode(item, false).setChildren(children);
    }

    /**
     * The node of one item.
     */
    @Transactional(readOnly = true)
    public InventoryNode get(boolean fillInExtendedInfo, Identifiable item) throws InventoryCollectorException {
        // This resolves to the private create(Object, boolean), so a factory failure reaches the
        // caller as InventoryCollectorException.
        return create(item, fillInExtendedInfo);
    }

    /**
     * The nodes of the given items in their order: each argument may be an item, a vid, or an
     * array or collection of them. A vid whose item doesn't exist fails the call.
     */
    @Transactional(readOnly = true)
    public InventoryNode[] get(boolean fillInExtendedInfo, Object... items) throws InventoryCollectorException {
        List<InventoryNode> nodes = new ArrayList<>();
        // The varargs array is passed as a single Object, so addNodes unpacks it in its Object[]
        // branch. For example, get(false, job, List.of(vidString, vm)) yields the nodes of job, of
        // vidString's item and of vm, in that order.
        addNodes(nodes, fillInExtendedInfo, items);
        return nodes.toArray(new InventoryNode[0]);
    }

    private void addNodes(List<InventoryNode> nodes, boolean fillInExtendedInfo, Object item) throws InventoryCollectorException {
        // Null arguments and null elements are skipped silently, so the array may hold fewer nodes
        // than the items passed.
        if (item == null) {
            return;
        }
        // Arrays and collections recurse, so nesting of any depth is flattened in encounter order.
        if (item instanceof Object[]) {
            for (Object element : (Object[]) item) {
                addNodes(nodes, fillInExtendedInfo, element);
            }
        } else if (item instanceof Collection) {
            for (Object element : (Collection<?>) item) {
                addNodes(nodes, fillInExtendedInfo, element);
            }
        } else if (item instanceof String) {
            // Every String is taken as a vid. A vid that resolves to nothing fails the whole call,
            // and nodes already built are discarded.
            Object found = InventoryUtils.get(gr, (String) item);
            if (found == null) {
                throw new InventoryCollectorException("Item " + item + " not found");
            }
            nodes.add(create(found, fillInExtendedInfo));
        } else {
            nodes.add(create(item, fillInExtendedInfo));
        }
    }

    /**
     * Adapts factory failures to the collector exception that the get methods declare.
     */
    private InventoryNode create(Object item, boolean fillInExtendedInfo) throws InventoryCollectorException {
        try {
            return createNode(item, fillInExtendedInfo);
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    private InventoryNode createNode(Object item, boolean fillInExtendedInfo) throws InventoryNodeFactoryException {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
            // Items whose type carries no hypervisor type are the program's own, and they go to
            // the NONE factory.
            CommonConstants.HvType hvType = typeInfo.getHvType() == null ? CommonConstants.HvType.NONE : typeInfo.getHvType();
            InventoryNodeFactory factory = integrationLocatorService.getIntegrations(InventoryNodeFactory.class).get(hvType);
            return factory.create(item, fillInExtendedInfo);
        } catch (InventoryNodeFactoryException e) {
            // Rethrown as is. The Throwable catch below wraps everything else, including runtime
            // exceptions from the type lookup, so callers see one exception type.
            throw e;
        } catch (Throwable t) {
            throw new InventoryNodeFactoryException(t);
        }
    }

    /**
     * Not cached: each call asks the locator again, so every lookup sees the collectors registered
     * at that moment.
     */
    private IntegrationHolder<InventoryCollector> getCollectors() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class);
    }

    private InventoryCollector getCollector(ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        for (InventoryCollector collector : getCollectors().getIntegrations()) {
            if (collector.getSupportedViews().contains(viewType)) {
                return collector;
            }
        }
        throw new InventoryCollectorException(new FeatureNotSupportedException("unsupported inventory view: " + viewType));
    }

    /**
     * The collector that lists the type; else the collector of the type's hypervisor.
     */
    private InventoryCollector getCollectorForType(String type) throws InventoryCollectorException {
        // A one-element set lets the lookup by single type reuse listsAnyOf.
        Set<String> types = new HashSet<>();
        types.add(type);
        for (InventoryCollector collector : getCollectors().getIntegrations()) {
            if (listsAnyOf(collector, types)) {
                return collector;
            }
        }
        // Reached only when no collector names the type among its listable or artificial types;
        // the type's hypervisor then decides.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(type);
        try {
            return getCollectors().get(typeInfo.getHvType());
        } catch (FeatureNotSupportedException e) {
            throw new InventoryCollectorException(e);
        }
    }

    /**
     * A match in either the listable or the artificial types counts, so view roots route like
     * stored types. Matching compares getTypeName with the given names exactly.
     */
    private static boolean listsAnyOf(InventoryCollector collector, Set<String> types) {
        for (HasTypeId listable : collector.getListableTypes()) {
            if (types.contains(listable.getTypeName())) {
                return true;
            }
        }
        for (HasTypeId listable : collector.getListArtificialTypes()) {
            if (types.contains(listable.getTypeName())) {
                return true;
            }
        }
        return false;
    }
}
