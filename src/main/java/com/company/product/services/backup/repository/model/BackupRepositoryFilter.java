/*
 * Maps each filter key to a field of BackupRepository, and optionally to a field inside the object
 * that field holds. castValue uses reflection on every call to turn a string filter value into
 * that field's Java type. The two names set per constant are the only state.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum BackupRepositoryFilter implements BasicFilter
{
	ID("id", null),
	NAME("name", null),
	STATE("stateInfo", "state"),
	STATUS("stateInfo", "status"),
	CHANGE_STATUS("stateInfo", "changeStatus"),
	TYPE("type", null),
	REPOSITORY_TYPE("repositoryType", null),
	FEDERATED_REPOSITORY_ID("federatedRepositoryId", null),
	FEDERATED_REPOSITORY_STATE("stateInfo", "federatedRepositoryState"),
	IS_CONSISTENT("stateInfo", "isConsistent"),
	IS_ATTACHED("stateInfo", "isAttached");

	private String field;
	private String subField;

	private BackupRepositoryFilter(String field, String subField)
	{
		this.field = field;
		this.subField = subField;
	}

	public String getSubField()
	{
		return subField;
	}

	public String getField()
	{
		return field;
	}

	/**
	 * Finds the target type by reflection, then converts. When subField is set and the outer field
	 * is a List, the subfield is looked up on the list's first type argument rather than on List
	 * itself. Any missing field raises NoSuchFieldException.
	 */
	public Object castValue(String value) throws NoSuchFieldException
	{
		Class c;
		if(subField != null)
		{
			Class alienClazz = BackupRepository.class.getDeclaredField(field).getType();
			//Handle Lists
			if (List.class.isAssignableFrom(alienClazz))
			{
				ParameterizedType stringListType = (ParameterizedType) BackupRepository.class.getDeclaredField(field).getGenericType();
				c = (Class<?>) stringListType.getActualTypeArguments()[0];
				c = c.getDeclaredField(subField).getType();
			}
			else
				c = alienClazz.getDeclaredField(subField).getType();
		}
		else
			c = BackupRepository.class.getDeclaredField(field).getType();

		// Only enum, Long, int/Integer and boolean/Boolean types are converted, and any other type
		// gets the string back unchanged. Enum.valueOf throws IllegalArgumentException for an
		// unknown constant name. The number parsers throw NumberFormatException on bad text.
		// Boolean.valueOf yields false for anything other than "true", ignoring case, so "yes"
		// becomes false.
		if (Enum.class.isAssignableFrom(c))
			return Enum.valueOf(c, value);
		else if (c.equals(Long.class))
			return Long.valueOf(value);
		else if (c.equals(int.class) || c.equals(Integer.class))
			return Integer.valueOf(value);
		else if (c.equals(boolean.class) || c.equals(Boolean.class))
			return Boolean.valueOf(value);
		else
			return value;
	}
}
