/*
 * Part of the stand-in for com.vmware.service.SPBMService (the vSphere Storage Policy Based
 * Management client, which no registry serves): turns the com.vmware.pbm model objects into the
 * SOAP elements of the SPBM API and back. Fields are written in declaration order, superclass
 * first; every complex value carries its xsi:type, and values declared as Object carry their XSD
 * type. Elements that the model has no field for are skipped when reading.
 */
package com.vmware.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class PbmSoapCodec {

	static final String MODEL_PACKAGE = "com.vmware.pbm.";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private PbmSoapCodec() {
	}

	static void write(StringBuilder out, String name, Object value, boolean declaredAsObject) {
		if (value == null) {
			return;
		}
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				write(out, name, item, declaredAsObject);
			}
			return;
		}
		String simpleType = xsdType(value);
		if (simpleType != null) {
			out.append('<').append(name);
			if (declaredAsObject) {
				out.append(" xsi:type=\"").append(simpleType).append('"');
			}
			out.append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
			return;
		}
		out.append('<').append(name).append(" xsi:type=\"").append(value.getClass().getSimpleName()).append("\">");
		for (Field field : fields(value.getClass())) {
			try {
				field.setAccessible(true);
				write(out, field.getName(), field.get(value), declaresObject(field));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		out.append("</").append(name).append('>');
	}

	static Object read(Element element, Type declared) throws ReflectiveOperationException {
		String xsiType = element.getAttributeNS(XSI, "type");
		String typeName = xsiType.isEmpty() ? null : xsiType.substring(xsiType.indexOf(':') + 1);
		Class<?> target = declared instanceof Class ? (Class<?>) declared : Object.class;
		if (typeName != null) {
			Object simple = simpleValue(typeName, element.getTextContent());
			if (simple != null) {
				return simple;
			}
			try {
				target = Class.forName(MODEL_PACKAGE + typeName);
			} catch (ClassNotFoundException e) {
				// a type the model does not hold: keep the declared one
			}
		}
		if (target == Object.class || target == String.class) {
			return element.getTextContent();
		}
		if (target == Long.class || target == long.class) {
			return Long.valueOf(element.getTextContent().trim());
		}
		if (target == Integer.class || target == int.class) {
			return Integer.valueOf(element.getTextContent().trim());
		}
		if (target == Boolean.class || target == boolean.class) {
			return Boolean.valueOf(element.getTextContent().trim());
		}
		Object bean = target.getDeclaredConstructor().newInstance();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			Field field = field(target, child.getLocalName());
			if (field == null) {
				continue;
			}
			field.setAccessible(true);
			if (List.class.isAssignableFrom(field.getType())) {
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) field.get(bean);
				if (list == null) {
					list = new ArrayList<>();
					field.set(bean, list);
				}
				Type itemType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				list.add(read(child, itemType));
			} else {
				field.set(bean, read(child, field.getGenericType()));
			}
		}
		return bean;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean declaresObject(Field field) {
		if (List.class.isAssignableFrom(field.getType())) {
			return ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == Object.class;
		}
		return field.getType() == Object.class;
	}

	private static String xsdType(Object value) {
		if (value instanceof String) {
			return "xsd:string";
		}
		if (value instanceof Long) {
			return "xsd:long";
		}
		if (value instanceof Integer) {
			return "xsd:int";
		}
		if (value instanceof Boolean) {
			return "xsd:boolean";
		}
		return null;
	}

	private static Object simpleValue(String typeName, String text) {
		switch (typeName) {
			case "string":
				return text;
			case "long":
				return Long.valueOf(text.trim());
			case "int":
			case "short":
				return Integer.valueOf(text.trim());
			case "boolean":
				return Boolean.valueOf(text.trim());
			default:
				return null;
		}
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> result = new ArrayList<>();
		if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
			result.addAll(fields(type.getSuperclass()));
		}
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				result.add(field);
			}
		}
		return result;
	}

	private static Field field(Class<?> type, String name) {
		for (Field field : fields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
