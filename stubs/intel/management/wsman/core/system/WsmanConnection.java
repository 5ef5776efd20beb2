/*
 * Stand-in for intel.management.wsman.core.system.WsmanConnection (the WS-Management client for
 * Hyper-V that no registry serves): one connection to the WS-Management (WinRM) service of a
 * Hyper-V host, at http(s)://host:port/wsman. It sends the DMTF WS-Management requests that the
 * Hyper-V model needs over the served Apache HttpClient, authenticated with NTLM or Basic:
 * Get, Enumerate/Pull with a WQL filter or an association filter, and the invocation of CIM
 * methods, and it follows the jobs that asynchronous methods start.
 */
package intel.management.wsman.core.system;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.NotAuthorizedException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsmanConnection {

	public static final String VIRTUALIZATION = "root/virtualization/v2";
	public static final String CLUSTER = "root/MSCluster";
	public static final String CIMV2 = "root/cimv2";

	private static final String WMI_RESOURCE_PREFIX = "http://schemas.microsoft.com/wbem/wsman/1/wmi/";
	private static final String WQL_DIALECT = "http://schemas.microsoft.com/wbem/wsman/1/WQL";
	private static final String ASSOCIATION_DIALECT = "http://schemas.dmtf.org/wbem/wsman/1/cimbinding/associationFilter";
	private static final String TRANSFER = "http://schemas.xmlsoap.org/ws/2004/09/transfer/";
	private static final String ENUMERATION = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final int MAX_ELEMENTS = 32000;
	private static final long JOB_POLL_MILLIS = 1000;
	/** Job states from CIM_ConcreteJob: 7 completed, 8 terminated, 9 killed, 10 exception. */
	private static final int JOB_COMPLETED = 7;

	private static volatile boolean debugMode;
	private static volatile Logger debugLogger;
	private static volatile boolean useAssociatorQueries;

	private final String url;
	private final String username;
	private final String password;
	private final CloseableHttpClient httpClient;
	private final HttpClientContext context = HttpClientContext.create();

	public WsmanConnection(String url, String username, String password) throws HypervException {
		this.url = url;
		this.username = username;
		this.password = password;
		CredentialsProvider credentials = new BasicCredentialsProvider();
		String user = username;
		String domain = null;
		int backslash = username == null ? -1 : username.indexOf('\\');
		if (backslash >= 0) {
			domain = username.substring(0, backslash);
			user = username.substring(backslash + 1);
		}
		credentials.setCredentials(AuthScope.ANY, new NTCredentials(user, password, null, domain));
		try {
			// Hyper-V hosts answer HTTPS with the certificates they made for themselves.
			this.httpClient = HttpClients.custom()
					.setDefaultCredentialsProvider(credentials)
					.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
					.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
					.setDefaultRequestConfig(RequestConfig.custom()
							.setConnectTimeout(30_000)
							.setConnectionRequestTimeout(60_000)
							.setSocketTimeout(300_000)
							.setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.BASIC))
							.build())
					.build();
		} catch (Exception e) {
			throw new HypervException("cannot set up the connection to " + url + ": " + e.getMessage(), e);
		}
	}

	/** Requests and answers are dumped to the logger while debug mode is on. */
	public static void setDebugMode(boolean debugMode, Logger logger) {
		WsmanConnection.debugMode = debugMode;
		WsmanConnection.debugLogger = logger;
	}

	/** Associated instances are looked up with WQL ASSOCIATORS OF queries when set, else with WS-Management association filters. */
	public static void setUseAssociatorQueries(boolean useAssociatorQueries) {
		WsmanConnection.useAssociatorQueries = useAssociatorQueries;
	}

	public static String resourceUri(String namespace, String className) {
		return WMI_RESOURCE_PREFIX + namespace + "/" + className;
	}

	/** A new connection to the same host with the same credentials. */
	public WsmanConnection duplicate() throws HypervException {
		return new WsmanConnection(url, username, password);
	}

	// ---- operations ----

	public <T extends CIM_ManagedElement> T get(ManagedReference reference, Class<T> type) throws HypervException {
		Element body = send(TRANSFER + "Get", reference.getResourceUri(), reference, "");
		Element instance = firstElement(body);
		if (instance == null) {
			throw new HypervException("no instance returned for " + reference);
		}
		T object = CimInstances.read(instance, type);
		object.setConnection(this);
		object.setReference(reference);
		return object;
	}

	/** The instances that a WQL query selects in a WMI namespace. */
	public <T extends CIM_ManagedElement> List<T> query(String namespace, String wql, Class<T> type) throws HypervException {
		String filter = "<w:Filter Dialect=\"" + WQL_DIALECT + "\">" + escape(wql) + "</w:Filter>";
		return enumerate(resourceUri(namespace, "*"), filter, type);
	}

	/** The instances of resultClass associated with the source instance. */
	public <T extends CIM_ManagedElement> List<T> associators(ManagedReference source, String resultClass, Class<T> type) throws HypervException {
		if (useAssociatorQueries) {
			return query(source.getNamespace(), "ASSOCIATORS OF {" + source.toObjectPath() + "} WHERE ResultClass = " + resultClass, type);
		}
		String filter = "<w:Filter Dialect=\"" + ASSOCIATION_DIALECT + "\">"
				+ "<b:AssociatedInstances xmlns:b=\"http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd\">"
				+ "<b:Object>" + source.toEndpointXml() + "</b:Object>"
				+ "<b:ResultClassName>" + escape(resultClass) + "</b:ResultClassName>"
				+ "</b:AssociatedInstances></w:Filter>";
		return enumerate(resourceUri(source.getNamespace(), "*"), filter, type);
	}

	/**
	 * Invokes a CIM method on an instance. The parameters come as name/value pairs; a value may be
	 * a String, a number, a Boolean, a ManagedReference, a model instance (sent as an embedded
	 * instance), or an array of these.
	 */
	public MethodResult invoke(ManagedReference target, String method, Object... parameters) throws HypervException {
		StringBuilder body = new StringBuilder("<p:").append(method).append("_INPUT xmlns:p=\"")
				.append(escape(target.getResourceUri())).append("\">");
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			String name = (String) parameters[i];
			Object value = parameters[i + 1];
			if (value == null) {
				continue;
			}
			List<Object> values = value.getClass().isArray() ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			for (Object item : values) {
				body.append("<p:").append(name).append('>');
				if (item instanceof ManagedReference) {
					body.append(((ManagedReference) item).toEndpointXml());
				} else if (item instanceof CIM_ManagedElement) {
					body.append(escape(CimInstances.toCimXml((CIM_ManagedElement) item)));
				} else {
					body.append(escape(String.valueOf(item)));
				}
				body.append("</p:").append(name).append('>');
			}
		}
		body.append("</p:").append(method).append("_INPUT>");
		Element output = firstElement(send(target.getResourceUri() + "/" + method, target.getResourceUri(), target, body.toString()));
		if (output == null) {
			throw new HypervException(method + " returned no output");
		}
		return new MethodResult(output);
	}

	/**
	 * Completes a method call: 0 when it succeeded. A method that went on as a job (4096) is
	 * followed to its end unless only the start is asked for; a failed job gives its error code.
	 */
	public int complete(MethodResult result, boolean initiateOnly) throws HypervException {
		int returnValue = result.getReturnValue();
		if (returnValue != MethodResult.JOB_STARTED) {
			return returnValue;
		}
		if (initiateOnly) {
			return 0;
		}
		ManagedReference job = result.getReference("Job");
		if (job == null) {
			throw new HypervException("the method started a job but named none");
		}
		return waitForJob(job);
	}

	/** Like complete(result, false), but a failure is thrown. */
	public void check(MethodResult result, String what) throws HypervException {
		int returnValue = complete(result, false);
		if (returnValue != 0) {
			throw new HypervException(what + " failed with code " + returnValue);
		}
	}

	/** Reads an output parameter that holds an embedded instance, nested or as CIM-XML text. */
	public <T extends CIM_ManagedElement> T readInstance(Element parameter, Class<T> type) throws HypervException {
		Element nested = firstElement(parameter);
		T object = nested != null
				? CimInstances.read(nested, type)
				: CimInstances.readCimXml(parameter.getTextContent(), type);
		object.setConnection(this);
		return object;
	}

	/** Reads an embedded instance given as CIM-XML text. */
	public <T extends CIM_ManagedElement> T readInstance(String cimXml, Class<T> type) throws HypervException {
		T object = CimInstances.readCimXml(cimXml, type);
		object.setConnection(this);
		return object;
	}

	private int waitForJob(ManagedReference job) throws HypervException {
		while (true) {
			Element body = send(TRANSFER + "Get", job.getResourceUri(), job, "");
			Element instance = firstElement(body);
			String state = instance == null ? null : text(instance, "JobState");
			if (state == null) {
				throw new HypervException("cannot read the state of job " + job);
			}
			int jobState = Integer.parseInt(state.trim());
			if (jobState == JOB_COMPLETED) {
				return 0;
			}
			if (jobState > JOB_COMPLETED) {
				String errorCode = text(instance, "ErrorCode");
				String description = text(instance, "ErrorDescription");
				log(Level.WARNING, "Job " + job + " failed: " + description);
				int code = errorCode == null ? 0 : new BigInteger(errorCode.trim()).intValue();
				return code != 0 ? code : 32768;
			}
			try {
				Thread.sleep(JOB_POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new HypervException("interrupted while waiting for job " + job, e);
			}
		}
	}

	private <T extends CIM_ManagedElement> List<T> enumerate(String resourceUri, String filter, Class<T> type) throws HypervException {
		List<T> result = new ArrayList<>();
		String body = "<n:Enumerate><w:OptimizeEnumeration/><w:MaxElements>" + MAX_ELEMENTS + "</w:MaxElements>"
				+ "<w:EnumerationMode>EnumerateObjectAndEPR</w:EnumerationMode>" + filter + "</n:Enumerate>";
		Element response = firstElement(send(ENUMERATION + "/Enumerate", resourceUri, null, body));
		while (response != null) {
			Element items = child(response, "Items");
			if (items != null) {
				for (Node node = items.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node instanceof Element) {
						result.add(item((Element) node, type));
					}
				}
			}
			Element context = child(response, "EnumerationContext");
			if (child(response, "EndOfSequence") != null || context == null || context.getTextContent().trim().isEmpty()) {
				break;
			}
			String pull = "<n:Pull><n:EnumerationContext>" + escape(context.getTextContent().trim()) + "</n:EnumerationContext>"
					+ "<n:MaxElements>" + MAX_ELEMENTS + "</n:MaxElements></n:Pull>";
			response = firstElement(send(ENUMERATION + "/Pull", resourceUri, null, pull));
		}
		return result;
	}

	private <T extends CIM_ManagedElement> T item(Element item, Class<T> type) throws HypervException {
		Element instance = item;
		ManagedReference reference = null;
		if ("Item".equals(item.getLocalName())) {
			instance = null;
			for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (!(node instanceof Element)) {
					continue;
				}
				if ("EndpointReference".equals(node.getLocalName())) {
					reference = ManagedReference.parse((Element) node);
				} else if (instance == null) {
					instance = (Element) node;
				}
			}
		}
		if (instance == null) {
			throw new HypervException("an enumeration item holds no instance");
		}
		T object = CimInstances.read(instance, type);
		object.setConnection(this);
		object.setReference(reference);
		return object;
	}

	// ---- transport ----

	private Element send(String action, String resourceUri, ManagedReference selectors, String body) throws HypervException {
		String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
				+ " xmlns:n=\"" + ENUMERATION + "\""
				+ " xmlns:w=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\""
				+ " xmlns:xsi=\"" + XSI + "\">"
				+ "<s:Header>"
				+ "<a:To>" + escape(url) + "</a:To>"
				+ "<w:ResourceURI s:mustUnderstand=\"true\">" + escape(resourceUri) + "</w:ResourceURI>"
				+ "<a:ReplyTo><a:Address s:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address></a:ReplyTo>"
				+ "<a:Action s:mustUnderstand=\"true\">" + escape(action) + "</a:Action>"
				+ "<w:MaxEnvelopeSize s:mustUnderstand=\"true\">512000</w:MaxEnvelopeSize>"
				+ "<a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID>"
				+ "<w:Locale xml:lang=\"en-US\" s:mustUnderstand=\"false\"/>"
				+ "<w:OperationTimeout>PT60S</w:OperationTimeout>"
				+ (selectors != null && !selectors.getSelectors().isEmpty() ? selectors.toSelectorSetXml() : "")
				+ "</s:Header>"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
		log(Level.INFO, "WS-Management request to " + url + ": " + envelope);
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(envelope, ContentType.create("application/soap+xml", StandardCharsets.UTF_8)));
		int status;
		byte[] answer;
		try {
			synchronized (context) {
				try (CloseableHttpResponse response = httpClient.execute(post, context)) {
					status = response.getStatusLine().getStatusCode();
					answer = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
				}
			}
		} catch (IOException e) {
			throw new HypervException("cannot reach " + url + ": " + e.getMessage(), e);
		}
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			throw new NotAuthorizedException("the host at " + url + " refused the credentials of " + username);
		}
		log(Level.INFO, "WS-Management answer from " + url + " (HTTP " + status + "): " + new String(answer, StandardCharsets.UTF_8));
		if (answer.length == 0) {
			throw new HypervException("HTTP " + status + " from " + url + " without an answer");
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
		} catch (Exception e) {
			throw new HypervException("unreadable answer from " + url + " (HTTP " + status + "): " + e.getMessage(), e);
		}
		Element soapBody = child(document.getDocumentElement(), "Body");
		if (soapBody == null) {
			throw new HypervException("answer from " + url + " without a SOAP body");
		}
		Element fault = child(soapBody, "Fault");
		if (fault != null) {
			throw new WsmanException(fault(fault));
		}
		return soapBody;
	}

	private static WsmanFault fault(Element fault) {
		String code = null;
		String reason = null;
		Element detail = child(fault, "Detail");
		Element wsmanFault = detail == null ? null : child(detail, "WSManFault");
		if (wsmanFault != null) {
			code = wsmanFault.getAttribute("Code");
			Element message = child(wsmanFault, "Message");
			reason = message == null ? null : message.getTextContent().trim();
		}
		if (code == null || code.isEmpty()) {
			Element soapCode = child(fault, "Code");
			Element subcode = soapCode == null ? null : child(soapCode, "Subcode");
			Element value = subcode != null ? child(subcode, "Value") : soapCode == null ? null : child(soapCode, "Value");
			code = value == null ? null : value.getTextContent().trim();
		}
		if (reason == null || reason.isEmpty()) {
			Element reasonElement = child(fault, "Reason");
			reason = reasonElement == null ? null : reasonElement.getTextContent().trim();
		}
		return new WsmanFault(code, reason);
	}

	private void log(Level level, String message) {
		Logger logger = debugLogger;
		if ((debugMode || level != Level.INFO) && logger != null) {
			logger.log(level, message);
		}
	}

	// ---- XML helpers ----

	static Element child(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	static Element firstElement(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	static boolean isNil(Element element) {
		return "true".equals(element.getAttributeNS(XSI, "nil"));
	}

	private static String text(Element parent, String localName) {
		Element element = child(parent, localName);
		return element == null || isNil(element) ? null : element.getTextContent();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Quotes a value for a WQL string literal. */
	public static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
}
