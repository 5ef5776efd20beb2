/*
 * Holds one repository's UUID and a mutable list of its backup objects. Changes go through
 * addOrUpdateObject and deleteObject, which match objects by UUID. getMap builds a fresh lookup
 * over that same list each time it is called.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of an emulated repository's metadata.txt: the repository UUID and its backup
 * objects. It is written and read back whole as JSON. The map view is built from the object list
 * on each call and holds the same instances, so a change made through it reaches the list that is
 * saved.
 */
public class BackupEmulatorMetadata {

    private String uuid;
    private List<AbstractPluginBackupObject> objects;

    public BackupEmulatorMetadata(String uuid, List<AbstractPluginBackupObject> objects) {
        this.uuid = uuid;
        // Copied, so an immutable list given by the caller can still be added to.
        this.objects = objects == null ? new ArrayList<>() : new ArrayList<>(objects);
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Creates the list if the field is somehow null, so callers never get null. The live list is
     * returned, not a copy, so what a caller adds or removes is saved.
     */
    public List<AbstractPluginBackupObject> getObjects() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }

    /**
     * The backup objects keyed by UUID, in list order.
     */
    public Map<String, AbstractPluginBackupObject> getMap() {
        Map<String, AbstractPluginBackupObject> map = new LinkedHashMap<>();
        for (AbstractPluginBackupObject object : getObjects()) {
            // For a duplicate UUID the later object wins, but it keeps the first one's position.
            // An object with a null UUID goes under the null key.
            map.put(object.getUuid(), object);
        }
        return map;
    }

    /**
     * Replaces the object with the same UUID in place, or appends the object when there is none.
     */
    public void addOrUpdateObject(AbstractPluginBackupObject object) {
        List<AbstractPluginBackupObject> list = getObjects();
        for (int i = 0; i < list.size(); i++) {
            // A stored object with a null UUID never matches, and neither does a new object with a
            // null UUID. Such an object is always appended. Only the first match is replaced; any
            // later duplicates stay.
            if (list.get(i).getUuid() != null && list.get(i).getUuid().equals(object.getUuid())) {
                list.set(i, object);
                return;
            }
        }
        list.add(object);
    }

    /**
     * Removes every object with the given UUID; an unknown UUID changes nothing.
     */
    public void deleteObject(String objectUuid) {
        for (Iterator<AbstractPluginBackupObject> iterator = getObjects().iterator(); iterator.hasNext(); ) {
            String uuid = iterator.next().getUuid();
            // A null objectUuid matches nothing, so objects whose UUID is null can't be removed
            // here.
            if (objectUuid != null && objectUuid.equals(uuid)) {
                iterator.remove();
            }
        }
    }
}
