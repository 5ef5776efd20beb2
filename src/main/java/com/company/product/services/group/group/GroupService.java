package com.company.product.services.group.group;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.group.group.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tree of job groups.
 */
@Service
public class GroupService {

    @Autowired
    private GenericResolver gr;

    /**
     * The groups in the group (the top groups for null), sorted by name; with recursive, also the
     * groups in those, depth first. The list may be changed by the caller.
     */
    @Transactional(readOnly = true)
    public List<Group> getByGroup(@N Group parent, boolean recursive) throws GroupServiceException {
        try {
            List<Group> result = new ArrayList<>();
            collect(parent == null ? null : parent.getId(), recursive, result);
            return result;
        } catch (Throwable t) {
            throw new GroupServiceException(t);
        }
    }

    private void collect(@N Long parentId, boolean recursive, List<Group> result) {
        List<Group> children = parentId == null
                ? gr.getSortedByName(Group.class, "group", null)
                : gr.getMultipleByAttribute(Group.class, Restriction.NAME_ASC_CI.setAlias("group"), "group.id", parentId);
        for (Group child : children) {
            if (result.contains(child)) {
                // a cycle in the tree
                continue;
            }
            result.add(child);
            if (recursive) {
                collect(child.getId(), true, result);
            }
        }
    }
}
