/*
 * Stand-in for the CIM_ManagedElement model class of the WS-Management client for Hyper-V that no
 * registry serves: the root of the CIM model classes. Each non-transient field is a CIM property
 * and carries the property's name; the client fills them from the instances the host returns and
 * writes them into the embedded instances that methods take. An instance keeps the connection it
 * came from and its endpoint reference, so that its methods can reach the host.
 */
package intel.management.wsman.core.model.cim;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

public class CIM_ManagedElement {

	private String Caption;
	private String Description;
	private String ElementName;
	private String InstanceID;

	private transient WsmanConnection connection;
	private transient ManagedReference reference;
	private transient String cimClassName;

	public String getCaption() {
		return Caption;
	}

	public CIM_ManagedElement setCaption(String caption) {
		this.Caption = caption;
		return this;
	}

	public String getElementName() {
		return ElementName;
	}

	public CIM_ManagedElement setElementName(String elementName) {
		this.ElementName = elementName;
		return this;
	}

	public String getInstanceID() {
		return InstanceID;
	}

	public WsmanConnection getConnection() {
		return connection;
	}

	public void setConnection(WsmanConnection connection) {
		this.connection = connection;
	}

	public ManagedReference getReference() {
		return reference;
	}

	public void setReference(ManagedReference reference) {
		this.reference = reference;
	}

	/** The CIM class the host reported for this instance (the Java class name when it was built here). */
	public String getCimClassName() {
		return cimClassName != null ? cimClassName : getClass().getSimpleName();
	}

	public void setCimClassName(String cimClassName) {
		this.cimClassName = cimClassName;
	}

	protected WsmanConnection connection() throws HypervException {
		if (connection == null) {
			throw new HypervException(getCimClassName() + " is not bound to a connection");
		}
		return connection;
	}

	/** The reference to this instance; instances built from settings data are referred to by InstanceID. */
	protected ManagedReference reference() throws HypervException {
		if (reference != null) {
			return reference;
		}
		if (InstanceID != null) {
			return ManagedReference.of(WsmanConnection.VIRTUALIZATION, getCimClassName(), "InstanceID", InstanceID);
		}
		throw new HypervException(getCimClassName() + " has no reference");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getCimClassName()).append('[');
		String separator = "";
		for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(this);
					if (value != null) {
						sb.append(separator).append(field.getName()).append('=')
								.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
						separator = ", ";
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sb.append(']').toString();
	}
}
