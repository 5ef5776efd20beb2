/*
 * Runs an SNMP agent on UDP port 161 of every interface that serves a TestMib plus the standard
 * SNMP MIBs, answering v1/v2c requests via a community and v3 requests via one authenticated,
 * encrypted USM user. start() sets the bind address and system identity, then calls init,
 * finishInit and run, and the base class calls back the overridden hooks to build the transport,
 * MIBs, user, access views and community table. Both address and testMib are read inside those
 * callbacks, so they must be set before the base class reaches them.
 */
package com.company.product.services.util.expert.snmp.old.agent;

import java.io.File;
import java.io.IOException;

import org.snmp4j.SNMP4JSettings;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.log.ConsoleLogAdapter;
import org.snmp4j.log.ConsoleLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.ThreadPool;

public class Agent extends BaseAgent {

	private static final String USERNAME_1 = "user";

	private TestMib testMib;

	static {
		// Runs once per JVM before any agent exists; the enterprise ID and debug console logging
		// apply to all SNMP4J use in the process, not just this agent.
		SNMP4JSettings.setEnterpriseID(SnmpAgentConstants.ENTERPRISE_ID);

		LogFactory.setLogFactory(new ConsoleLogFactory());
		ConsoleLogAdapter.setDebugEnabled(true);
	}

	private String address;

	public Agent() {
		// The boot-counter file keeps the engine boot count across restarts; the null config file
		// means no managed-object state is persisted.
		super(new File("snmp-boot-counter-file.txt"), null, new SnmpCommandProcessor(
				new OctetString(MPv3.createLocalEngineID(new OctetString("public")))));
	}

	public void start() throws IOException {
		// SNMP4J address syntax is ip/port, so this binds every interface on port 161; it must be
		// assigned before super.init() calls initTransportMappings.
		address = "0.0.0.0/161";
		sysOID = new OID("1.3.6.1.4.1.99999");
		sysDescr = new OctetString("NBR-Agent - " + System.getProperty("os.name", "") + " - " + System.getProperty("os.arch") + " - "
				+ System.getProperty("os.version"));

		super.init();

		server.addContext(new OctetString("public"));
		// Incoming requests are handled by a pool of two threads, so at most two are processed at
		// once.
		super.agent.setWorkerPool(ThreadPool.create("SNMP-request-pool", 2));

		super.finishInit();

		super.run();
		// Sent only after run() has started the transport.
		super.sendColdStartNotification();
	}

	@Override
	protected void initTransportMappings() throws IOException {
		transportMappings = new TransportMapping[] { new DefaultUdpTransportMapping(new UdpAddress(address)) };
	}

	@Override
	protected void registerManagedObjects() {
		try {
			// Exceptions are printed and swallowed, so startup continues even if the test MIB
			// fails to register; a null context means the default context.
			testMib.registerMOs(server, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void unregisterManagedObjects() {
		try {
			testMib.unregisterMOs(server, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void addUsmUser(USM usm) {
		// Passwords come from system properties, falling back to built-in defaults when unset.
		usm.addUser(new UsmUser(new OctetString(USERNAME_1), AuthSHA.ID, new OctetString(System.getProperty("snmp.agent.auth.password", "password")),
				PrivAES128.ID, new OctetString(System.getProperty("snmp.agent.priv.password", "password2"))));
	}

	@Override
	protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
	}

	@Override
	protected void addViews(VacmMIB vacm) {
		// Both groups refer to the full views, which are defined only in setupV3.
		setupV1V2(vacm);
		setupV3(vacm);
	}

	private void setupV3(VacmMIB vacm) {

		// The v3 user gets access only at authPriv level and only for an exactly matching context
		// name.
		vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(USERNAME_1), new OctetString("v3group"), StorageType.nonVolatile);

		vacm.addAccess(new OctetString("v3group"), new OctetString(SnmpAgentConstants.CONTEXT_NAME), SecurityModel.SECURITY_MODEL_USM,
				SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT, new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"), StorageType.nonVolatile);

		// Subtree 1.3 with an empty mask includes every OID under 1.3, so read, write and notify
		// all cover it.
		vacm.addViewTreeFamily(new OctetString("fullReadView"), new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded,
				StorageType.nonVolatile);

		vacm.addViewTreeFamily(new OctetString("fullWriteView"), new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded,
				StorageType.nonVolatile);

		vacm.addViewTreeFamily(new OctetString("fullNotifyView"), new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded,
				StorageType.nonVolatile);
	}

	private static void setupV1V2(VacmMIB vacm) {
		vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString(SnmpAgentConstants.COMMUNITY_SECURITY_NAME), new OctetString(
				"v1v2group"), StorageType.nonVolatile);

		vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString(SnmpAgentConstants.COMMUNITY_SECURITY_NAME), new OctetString(
				"v1v2group"), StorageType.nonVolatile);

		// Any security model at noAuthNoPriv is allowed, so this community security name gets the
		// same full views as the v3 user.
		vacm.addAccess(new OctetString("v1v2group"), new OctetString(SnmpAgentConstants.CONTEXT_NAME), SecurityModel.SECURITY_MODEL_ANY,
				SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT, new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"), StorageType.nonVolatile);
	}

	@Override
	protected void addCommunities(SnmpCommunityMIB communityMIB) {
		// Volatile storage keeps the row in memory only; the active status makes the community
		// usable immediately.
		Variable[] com2sec = new Variable[] { new OctetString(SnmpAgentConstants.COMMUNITY_NAME), // community name
				new OctetString(SnmpAgentConstants.COMMUNITY_SECURITY_NAME), // security name
				getAgent().getContextEngineID(), // local engine ID
				new OctetString(SnmpAgentConstants.CONTEXT_NAME), // default context name
				new OctetString(), // transport tag
				new Integer32(StorageType.volatile_), // storage type
				new Integer32(RowStatus.active) // row status
		};

		SnmpCommunityMIB.SnmpCommunityEntryRow row = communityMIB.getSnmpCommunityEntry()
				.createRow(new OctetString("public2public").toSubIndex(true), com2sec);

		communityMIB.getSnmpCommunityEntry().addRow(row);
	}

	@Override
	protected void registerSnmpMIBs() {
		// Must be created before the superclass call, which leads to registerManagedObjects
		// reading testMib.
		testMib = new TestMib();
		super.registerSnmpMIBs();
	}

}
