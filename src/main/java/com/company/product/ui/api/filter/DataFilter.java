/*
 * Holds the filter criteria, sort field, direction and page window that a list page sends.
 * Factories give empty or name-sorted filters. getSorts exposes the single sort field as a live
 * list, and add creates the criteria list on demand.
 */
package com.company.product.ui.api.filter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The filter, sort and page of a list that a page asks for. All criteria must hold.
 */
@Data
@Accessors(chain = true)
public class DataFilter {

    /**
     * Criteria are combined with AND; the list can be replaced with null through the setter, so
     * code reading it checks for null.
     */
    private List<DataFilterCriterion> criteria = new ArrayList<>();
    private String sort;
    private Boolean sortAsc;
    private Integer start;
    private Integer count;

    public static DataFilter createEmpty() {
        return new DataFilter();
    }

    /**
     * Sorted by the field, ascending.
     */
    public static DataFilter createSortedBy(Object field) {
        // The field is stored by its toString, so an enum constant or a plain string can be
        // passed.
        return new DataFilter().setSort(field == null ? null : field.toString()).setSortAsc(true);
    }

    public static DataFilter createSortedByName() {
        return createSortedBy("name");
    }

    /**
     * True when there is no criterion.
     */
    public boolean isEmpty() {
        // Only the criteria count; a sort or page alone still makes the filter empty.
        return criteria == null || criteria.isEmpty();
    }

    /**
     * The sort as a list of at most one field; setting its element sets the sort.
     */
    public List<String> getSorts() {
        // A live view, not a copy: its size and element follow the sort field, and setting element
        // 0 changes the sort.
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                // Only index 0 exists, and only while a sort is set.
                if (index != 0 || sort == null) {
                    throw new IndexOutOfBoundsException("index " + index);
                }
                return sort;
            }

            @Override
            public String set(int index, String element) {
                // Calls get first, so set fails the same way when there is no sort and cannot add
                // one.
                String previous = get(index);
                sort = element;
                return previous;
            }

            @Override
            public int size() {
                return sort == null ? 0 : 1;
            }
        };
    }

    public DataFilter add(DataFilterCriterion criterion) {
        // A criteria list that was set to null is recreated before adding.
        if (criteria == null) {
            criteria = new ArrayList<>();
        }
        criteria.add(criterion);
        return this;
    }
}
