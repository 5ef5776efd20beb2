/*
 * Stand-in for com.vmware.service.SPBMService (the vSphere Storage Policy Based Management client,
 * which no registry serves). It talks SOAP to the SPBM endpoint of the vCenter Server that the
 * program connected to (https://host:port/pbm/sdk), authenticated by the vSphere session cookie
 * that the caller hands in, and maps the answers onto the com.vmware.pbm model.
 */
package com.vmware.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.vmware.pbm.PbmCapabilityMetadataPerCategory;
import com.vmware.pbm.PbmCapabilityProfileCreateSpec;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.pbm.PbmProfileResourceType;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPBMService implements AutoCloseable {

	private static final String NAMESPACE = "urn:pbm";
	private static final String SOAP_ACTION = "urn:pbm/2.0";
	private static final String STORAGE = "STORAGE";

	private final String url;
	private final String sessionCookie;
	private final CloseableHttpClient httpClient;
	private String profileManager;
	private String profileManagerType;

	/**
	 * @param host   the vCenter Server
	 * @param port   its HTTPS port
	 * @param cookie the value of the vSphere session cookie (vmware_soap_session)
	 */
	public SPBMService(String host, int port, String cookie) throws GeneralSecurityException {
		this.url = "https://" + host + ":" + port + "/pbm/sdk";
		this.sessionCookie = cookie;
		// The session was opened on a connection that ignores the server certificate; this one
		// reaches the same server with the same session.
		this.httpClient = HttpClients.custom()
				.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
				.build();
	}

	/** The ids of all storage profiles. */
	public List<PbmProfileId> getListProfileId() throws Exception {
		return queryProfile(null);
	}

	/** The ids of the storage profiles of one category (REQUIREMENT, RESOURCE, ...). */
	public List<PbmProfileId> queryProfile(String profileCategory) throws Exception {
		StringBuilder params = new StringBuilder();
		PbmSoapCodec.write(params, "resourceType", getStorageResourceType(), false);
		if (profileCategory != null) {
			PbmSoapCodec.write(params, "profileCategory", profileCategory, false);
		}
		return readAll(invoke("PbmQueryProfile", params), PbmProfileId.class);
	}

	public List<PbmProfile> getListProfile(List<PbmProfileId> profileIds) throws Exception {
		StringBuilder params = new StringBuilder();
		PbmSoapCodec.write(params, "profileIds", profileIds, false);
		return readAll(invoke("PbmRetrieveContent", params), PbmProfile.class);
	}

	public List<PbmCapabilityMetadataPerCategory> pbmFetchCapabilityMetadata() throws Exception {
		StringBuilder params = new StringBuilder();
		PbmSoapCodec.write(params, "resourceType", getStorageResourceType(), false);
		return readAll(invoke("PbmFetchCapabilityMetadata", params), PbmCapabilityMetadataPerCategory.class);
	}

	public PbmProfileId createPbm(PbmCapabilityProfileCreateSpec createSpec) throws Exception {
		StringBuilder params = new StringBuilder();
		PbmSoapCodec.write(params, "createSpec", createSpec, false);
		List<PbmProfileId> ids = readAll(invoke("PbmCreate", params), PbmProfileId.class);
		return ids.isEmpty() ? null : ids.get(0);
	}

	public PbmProfileResourceType getStorageResourceType() {
		PbmProfileResourceType resourceType = new PbmProfileResourceType();
		resourceType.setResourceType(STORAGE);
		return resourceType;
	}

	@Override
	public void close() throws IOException {
		httpClient.close();
	}

	private List<Element> invoke(String method, StringBuilder params) throws Exception {
		if (profileManager == null && !"PbmRetrieveServiceContent".equals(method)) {
			retrieveServiceContent();
		}
		String target = profileManager == null
				? "<_this type=\"PbmServiceInstance\">ServiceInstance</_this>"
				: "<_this type=\"" + PbmSoapCodec.escape(profileManagerType) + "\">" + PbmSoapCodec.escape(profileManager) + "</_this>";
		return call(method, target + params);
	}

	private void retrieveServiceContent() throws Exception {
		List<Element> result = call("PbmRetrieveServiceContent",
				"<_this type=\"PbmServiceInstance\">ServiceInstance</_this>");
		for (Element content : result) {
			for (Node node = content.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && "profileManager".equals(node.getLocalName())) {
					profileManager = node.getTextContent().trim();
					profileManagerType = ((Element) node).getAttribute("type");
				}
			}
		}
		if (profileManager == null) {
			throw new IOException("the SPBM service at " + url + " names no profile manager");
		}
	}

	private List<Element> call(String method, String body) throws Exception {
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + PbmSoapCodec.XSI + "\">"
				+ "<soapenv:Header><vcSessionCookie>" + PbmSoapCodec.escape(sessionCookie) + "</vcSessionCookie></soapenv:Header>"
				+ "<soapenv:Body><" + method + " xmlns=\"" + NAMESPACE + "\">" + body + "</" + method + "></soapenv:Body>"
				+ "</soapenv:Envelope>";
		HttpPost post = new HttpPost(url);
		post.setHeader("SOAPAction", SOAP_ACTION);
		post.setEntity(new StringEntity(envelope, ContentType.create("text/xml", StandardCharsets.UTF_8)));
		byte[] answer;
		int status;
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			status = response.getStatusLine().getStatusCode();
			answer = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		}
		if (answer.length == 0) {
			throw new IOException(method + " failed with HTTP status " + status);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
		Element responseElement = firstChild(firstChild(document.getDocumentElement(), "Body"), null);
		if (responseElement == null) {
			throw new IOException(method + " returned no answer (HTTP status " + status + ")");
		}
		if ("Fault".equals(responseElement.getLocalName())) {
			Element faultString = firstChild(responseElement, "faultstring");
			throw new IOException(method + " failed: " + (faultString != null ? faultString.getTextContent() : "SOAP fault"));
		}
		List<Element> values = new ArrayList<>();
		for (Node node = responseElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "returnval".equals(node.getLocalName())) {
				values.add((Element) node);
			}
		}
		return values;
	}

	private static <T> List<T> readAll(List<Element> values, Type type) throws ReflectiveOperationException {
		List<T> result = new ArrayList<>();
		for (Element value : values) {
			@SuppressWarnings("unchecked")
			T item = (T) PbmSoapCodec.read(value, type);
			result.add(item);
		}
		return result;
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}
}
