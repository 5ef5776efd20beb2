/*
 * Part of the stand-in for the WS-Management client for Hyper-V that no registry serves: the
 * output of an invoked CIM method (its ReturnValue and output parameters).
 */
package intel.management.wsman.core.system;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MethodResult {

	/** The return value of a method that went on as a job. */
	public static final int JOB_STARTED = 4096;

	private final Element output;

	MethodResult(Element output) {
		this.output = output;
	}

	public int getReturnValue() {
		String value = getText("ReturnValue");
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	public String getText(String parameter) {
		Element element = WsmanConnection.child(output, parameter);
		return element == null || WsmanConnection.isNil(element) ? null : element.getTextContent();
	}

	public List<Element> getElements(String parameter) {
		List<Element> elements = new ArrayList<>();
		for (Node node = output.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && parameter.equals(node.getLocalName()) && !WsmanConnection.isNil((Element) node)) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	public ManagedReference getReference(String parameter) {
		Element element = WsmanConnection.child(output, parameter);
		return element == null || WsmanConnection.isNil(element) ? null : ManagedReference.parse(element);
	}
}
