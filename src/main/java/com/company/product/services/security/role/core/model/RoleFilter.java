/*
 * Enum of the role fields that can be sorted or filtered, each tied to a property name. A static
 * map, built once and unmodifiable, maps each lowercase constant name to its property, e.g.
 * "numberusers" to "numberUsers". There is no sub-field, and castValue passes the string through
 * unchanged.
 */
package com.company.product.services.security.role.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum RoleFilter implements BasicFilter {
  NAME("name"),
  NUMBERUSERS("numberUsers"),
  TENANTNAME("tenantName");

  private final String field;
  private final static Map<String, String> SORTABLE_MAP;

  static {
    final Map<String, String> m = new HashMap<>();
    for (final RoleFilter f : values()) {
      m.put(f.name().toLowerCase(), f.getField());
    }
    SORTABLE_MAP = Collections.unmodifiableMap(m);
  }

  RoleFilter(final String field) {
    this.field = field;
  }

  @Override
  public String getField() {
    return this.field;
  }

  @Override
  public String getSubField() {
    return null;
  }

  @Override
  public Object castValue(final String o) {
    return o;
  }

  public static Map<String, String> getSortableMap() {
    return SORTABLE_MAP;
  }

}
