/*
 * Part of the stand-in for the WS-Management client for Hyper-V that no registry serves: maps CIM
 * instances onto the model classes. It reads instances in the WS-Management form (one element per
 * property, arrays as repeated elements, xsi:nil for null) and in the CIM-XML form that embedded
 * instances use, and writes model objects as CIM-XML embedded instances for method parameters.
 */
package intel.management.wsman.core.system;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class CimInstances {

	private static final String[] MODEL_PACKAGES = {
			"intel.management.wsman.core.model.hyperv.",
			"intel.management.wsman.core.model.mscluster.",
			"intel.management.wsman.core.model.cim.",
			"intel.management.wsman.core.model.hyperv.services."
	};

	/** Date-time properties: read as text, never written back into embedded instances. */
	private static final Set<String> DATETIME_PROPERTIES = new HashSet<>(Arrays.asList(
			"CreationTime", "TimeOfLastConfigurationChange", "TimeOfLastStateChange", "InstallDate", "LastReplicationTime"));

	private CimInstances() {
	}

	/** Builds the model object for an instance element in the WS-Management form. */
	static <T extends CIM_ManagedElement> T read(Element instance, Class<T> type) throws HypervException {
		T object = instantiate(instance.getLocalName(), type);
		for (Node node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || WsmanConnection.isNil((Element) node)) {
				continue;
			}
			Element property = (Element) node;
			Field field = field(object.getClass(), property.getLocalName());
			if (field == null) {
				continue;
			}
			if (Map.class.isAssignableFrom(field.getType())) {
				Map<String, String> values = new LinkedHashMap<>();
				for (Node item = property.getFirstChild(); item != null; item = item.getNextSibling()) {
					if (item instanceof Element) {
						values.put(item.getLocalName(), item.getTextContent());
					}
				}
				set(object, field, values);
			} else {
				add(object, field, property.getTextContent());
			}
		}
		return object;
	}

	/** Builds the model object for an embedded instance in the CIM-XML form (<INSTANCE CLASSNAME=...>). */
	static <T extends CIM_ManagedElement> T readCimXml(String xml, Class<T> type) throws HypervException {
		Element instance;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			instance = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new HypervException("cannot read the embedded instance: " + e.getMessage(), e);
		}
		T object = instantiate(instance.getAttribute("CLASSNAME"), type);
		for (Node node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element property = (Element) node;
			Field field = field(object.getClass(), property.getAttribute("NAME"));
			if (field == null) {
				continue;
			}
			for (Node value = property.getFirstChild(); value != null; value = value.getNextSibling()) {
				if (!(value instanceof Element)) {
					continue;
				}
				if ("VALUE".equals(value.getNodeName())) {
					add(object, field, value.getTextContent());
				} else if ("VALUE.ARRAY".equals(value.getNodeName())) {
					for (Node item = value.getFirstChild(); item != null; item = item.getNextSibling()) {
						if (item instanceof Element && "VALUE".equals(item.getNodeName())) {
							add(object, field, item.getTextContent());
						}
					}
				}
			}
		}
		return object;
	}

	/** Writes a model object as a CIM-XML embedded instance. */
	static String toCimXml(CIM_ManagedElement object) {
		StringBuilder sb = new StringBuilder("<INSTANCE CLASSNAME=\"").append(object.getCimClassName()).append("\">");
		for (Field field : fields(object.getClass())) {
			if (DATETIME_PROPERTIES.contains(field.getName()) || Map.class.isAssignableFrom(field.getType())) {
				continue;
			}
			Object value = get(object, field);
			if (value == null) {
				continue;
			}
			Class<?> valueType = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
			String cimType = cimType(valueType);
			if (field.getType().isArray()) {
				sb.append("<PROPERTY.ARRAY NAME=\"").append(field.getName()).append("\" TYPE=\"").append(cimType).append("\"><VALUE.ARRAY>");
				for (int i = 0; i < Array.getLength(value); i++) {
					sb.append("<VALUE>").append(WsmanConnection.escape(String.valueOf(Array.get(value, i)))).append("</VALUE>");
				}
				sb.append("</VALUE.ARRAY></PROPERTY.ARRAY>");
			} else {
				sb.append("<PROPERTY NAME=\"").append(field.getName()).append("\" TYPE=\"").append(cimType).append("\"><VALUE>")
						.append(WsmanConnection.escape(String.valueOf(value))).append("</VALUE></PROPERTY>");
			}
		}
		return sb.append("</INSTANCE>").toString();
	}

	/** The model class for a CIM class name: the one of that name if it fits the expected type, else the expected type. */
	private static <T extends CIM_ManagedElement> T instantiate(String cimClassName, Class<T> type) throws HypervException {
		Class<? extends T> target = type;
		for (String modelPackage : MODEL_PACKAGES) {
			try {
				Class<?> candidate = Class.forName(modelPackage + cimClassName);
				if (type.isAssignableFrom(candidate)) {
					target = candidate.asSubclass(type);
				}
				break;
			} catch (ClassNotFoundException e) {
				// not in this package
			}
		}
		try {
			T object = target.getDeclaredConstructor().newInstance();
			object.setCimClassName(cimClassName);
			return object;
		} catch (ReflectiveOperationException e) {
			throw new HypervException("cannot build " + cimClassName + ": " + e, e);
		}
	}

	private static void add(Object object, Field field, String text) throws HypervException {
		Class<?> type = field.getType();
		if (type.isArray()) {
			Object current = get(object, field);
			int length = current == null ? 0 : Array.getLength(current);
			Object grown = Array.newInstance(type.getComponentType(), length + 1);
			if (current != null) {
				System.arraycopy(current, 0, grown, 0, length);
			}
			Array.set(grown, length, convert(type.getComponentType(), text));
			set(object, field, grown);
		} else {
			set(object, field, convert(type, text));
		}
	}

	private static Object convert(Class<?> type, String text) throws HypervException {
		String value = text.trim();
		try {
			if (type == String.class) {
				return text;
			} else if (type == Integer.class) {
				return Integer.valueOf(value);
			} else if (type == Long.class) {
				return Long.valueOf(value);
			} else if (type == BigInteger.class) {
				return new BigInteger(value);
			} else if (type == Boolean.class) {
				return Boolean.valueOf(value);
			}
		} catch (NumberFormatException e) {
			throw new HypervException("bad value '" + value + "' for a " + type.getSimpleName() + " property", e);
		}
		throw new IllegalStateException("unsupported property type " + type);
	}

	private static String cimType(Class<?> type) {
		if (type == Integer.class) {
			return "uint16";
		} else if (type == Long.class) {
			return "uint32";
		} else if (type == BigInteger.class) {
			return "uint64";
		} else if (type == Boolean.class) {
			return "boolean";
		}
		return "string";
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> result = new ArrayList<>();
		if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
			result.addAll(fields(type.getSuperclass()));
		}
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()) && !field.isSynthetic()) {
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

	private static Object get(Object object, Field field) {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object object, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
