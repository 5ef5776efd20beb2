/*
 * Stand-in for intel.management.wsman.core.system.ManagedReference (the WS-Management client for
 * Hyper-V that no registry serves): the endpoint reference of one CIM instance, i.e. its resource
 * URI and the selectors (key properties) that pick it out.
 */
package intel.management.wsman.core.system;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManagedReference {

	private final String resourceUri;
	private final Map<String, String> selectors;

	public ManagedReference(String resourceUri, Map<String, String> selectors) {
		this.resourceUri = resourceUri;
		this.selectors = Collections.unmodifiableMap(new LinkedHashMap<>(selectors));
	}

	/** A reference to an instance of a class in a WMI namespace, e.g. ("root/virtualization/v2", "Msvm_ComputerSystem", "Name", id). */
	public static ManagedReference of(String namespace, String className, String... keysAndValues) {
		Map<String, String> selectors = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			selectors.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new ManagedReference(WsmanConnection.resourceUri(namespace, className), selectors);
	}

	/** Reads a WS-Addressing endpoint reference (an element holding Address and ReferenceParameters). */
	public static ManagedReference parse(Element endpointReference) {
		String uri = null;
		Map<String, String> selectors = new LinkedHashMap<>();
		Element parameters = WsmanConnection.child(endpointReference, "ReferenceParameters");
		if (parameters == null) {
			return null;
		}
		for (Node node = parameters.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			if ("ResourceURI".equals(node.getLocalName())) {
				uri = node.getTextContent().trim();
			} else if ("SelectorSet".equals(node.getLocalName())) {
				for (Node selector = node.getFirstChild(); selector != null; selector = selector.getNextSibling()) {
					if (selector instanceof Element && "Selector".equals(selector.getLocalName())) {
						selectors.put(((Element) selector).getAttribute("Name"), selector.getTextContent());
					}
				}
			}
		}
		return uri == null ? null : new ManagedReference(uri, selectors);
	}

	public String getResourceUri() {
		return resourceUri;
	}

	public Map<String, String> getSelectors() {
		return selectors;
	}

	public String getClassName() {
		return resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
	}

	/** The WMI namespace of the class, e.g. root/virtualization/v2. */
	public String getNamespace() {
		String path = resourceUri.substring(0, resourceUri.lastIndexOf('/'));
		int wmi = path.indexOf("/wmi/");
		return wmi < 0 ? path : path.substring(wmi + "/wmi/".length());
	}

	/** The WMI object path, e.g. Msvm_ComputerSystem.CreationClassName="Msvm_ComputerSystem",Name="..." */
	public String toObjectPath() {
		StringBuilder sb = new StringBuilder(getClassName());
		String separator = ".";
		for (Map.Entry<String, String> selector : selectors.entrySet()) {
			sb.append(separator).append(selector.getKey()).append("=\"")
					.append(selector.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			separator = ",";
		}
		return sb.toString();
	}

	String toSelectorSetXml() {
		StringBuilder sb = new StringBuilder("<w:SelectorSet>");
		for (Map.Entry<String, String> selector : selectors.entrySet()) {
			sb.append("<w:Selector Name=\"").append(WsmanConnection.escape(selector.getKey())).append("\">")
					.append(WsmanConnection.escape(selector.getValue())).append("</w:Selector>");
		}
		return sb.append("</w:SelectorSet>").toString();
	}

	/** The content of an endpoint-reference element: Address and ReferenceParameters. */
	String toEndpointXml() {
		return "<a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address>"
				+ "<a:ReferenceParameters><w:ResourceURI>" + WsmanConnection.escape(resourceUri) + "</w:ResourceURI>"
				+ toSelectorSetXml() + "</a:ReferenceParameters>";
	}

	@Override
	public String toString() {
		return toObjectPath();
	}
}
