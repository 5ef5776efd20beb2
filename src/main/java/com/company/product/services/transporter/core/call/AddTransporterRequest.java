/*
 * Carries the fields for adding a transporter host: identity, network addresses and ports, load
 * factors, logging settings, pool and proxy links, capabilities and certificate handling. Lombok
 * generates getters and chained setters, so values can be set in one expression such as new
 * AddTransporterRequest().setName(n).setPort(p); every boxed field starts null and every primitive
 * one false.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import java.sql.Time;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AddTransporterRequest {
	/**
	 * Holds one of the two CERTIFICATE_STATUS values, or null when unset.
	 */
	private CERTIFICATE_STATUS certificate;
	private Long id;
	private TransporterHost.LOGGING_LEVEL loggingLevel;
	private DateTime disableDebugLoggingDate;
	private String disableDebugLoggingDateTimezone;
	private Time disableDebugLoggingDateStartTime;
	private String name;
	private String description;
	private Boolean local;
	private String host;
	private Integer port;
	private String publicIp;
	private Integer publicPort;
	private Integer dataPortRangeStart;
	private Integer dataPortRangeEnd;
	private Integer loadFactor;
	private Integer additionalLoadFactor;
	private String preSharedKey;
	private String masterPassword;
	private String uuid;
	private Boolean preventModification;
	private Boolean monitorAddressChanges;
	private Boolean firewalled;
	private String fingerprint;
	private TransporterPool transporterPool;
	/**
	 * Has no private modifier, yet Lombok still generates isProxyTransporter and
	 * setProxyTransporter for it.
	 */
	boolean isProxyTransporter;
	private boolean changeCertificate;
	private String vmVid;
	private String credentialVid;
	private TransporterHost proxyTransporterHost;
	private Boolean allowVmwarevSphereCapability;
	private Boolean allowRepositoryManagementCapability;
	private TransporterHost.TYPE type;
    private TransporterHost.DIRECT_CONNECT_TYPE directConnectType;
    private TransporterHost.DIRECT_CONNECT_STATUS directConnectStatus;
    private String internalIp;
    private Integer internalPort;

    public enum CERTIFICATE_STATUS {
		REJECTED, ACCEPTED
	}
}
