/*
 * Holds the details read from one SSL certificate: subject and issuer names, serial number,
 * validity window, the certificate object and its fingerprint. Every field except
 * queueCertificateType is set only by the constructor; queueCertificateType has a setter and
 * starts as null.
 */
package com.company.product.services.sslcertificate.core.call;

import com.company.product.constants.CommonConstants;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
public class GetSslCertificateResponse {

	private final String issuedTo;
	private final String issuedBy;
	private final String serialNumber;
	private final DateTime notBefore;
	private final DateTime notAfter;
	private final X509Certificate cert;
	private String fingerprint;

	@Setter
	private CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE queueCertificateType;

	public GetSslCertificateResponse(String issuedTo, String issuedBy, String serialNumber, DateTime notBefore, DateTime notAfter, X509Certificate cert, String fingerprint) {
		this.issuedTo = issuedTo;
		this.issuedBy = issuedBy;
		this.serialNumber = serialNumber;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.cert = cert;
		this.fingerprint = fingerprint;
	}

	@Override
	public String toString() {
		// Each field goes on its own line; the certificate object is rendered through its own
		// toString.
		return "GetSSLCertificateResponse" + "{\n" +
			   "Issued to='" + issuedTo + '\'' + ",\n Serial number=" + serialNumber + ",\n Fingerprint=" + fingerprint + ",\n Issued by='" + issuedBy + '\'' +
			   ",\n Not before='" + notBefore + '\'' + ",\n Not after='" + notAfter + '\'' + ",\n Raw data='" + cert + '\'' + '}';
	}
}
