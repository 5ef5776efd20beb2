/*
 * Starts the product, with the class acting as both a command-line entry point and a winrun4j
 * service. The static initializer runs first and sets up message formatting, logging, Unix signal
 * handlers, user settings, the single-instance lock and security providers. main then sets system
 * properties and starts an embedded Catalina serving the "loading" application. It checks disk
 * space, runs updates and builds the Spring root context, then waits for the master tenant before
 * installing the "default" application. Service stop and Unix signals both end in
 * runShutdownSequence, which only has work to do once main has set ctxRoot.
 */
package com.company.product.bootstrap;

import com.company.product.bootstrap.exceptions.NotEnoughStartupFreeSpaceException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.core.utils.gssSpnego.LdapGssSpnegoProvider;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.maintenance.core.operations.InitiateProductShutdownOperation;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.actions.AbstractController;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.updates.Update_601_to_610;
import com.company.product.updater.updates.Update_800_to_810;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;

import com.company.product.utils.spring.ContextLoaderListener;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.tomcat.SecurityHeadersFilter;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.FileFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Bootstrap extends AbstractService {

	/**
	 * Set once by main from launchCatalina; Lombok generates a static getCatalina accessor for
	 * other code.
	 */
	@Getter
	private static CustomCatalina catalina;
	/**
	 * Stays null until main has built the bootstrap context, and runShutdownSequence skips all
	 * work while it is null.
	 */
	private static FileSystemXmlApplicationContext ctxRoot;
	/**
	 * Holds either the low-space exception found while maintenance mode is on, or whatever aborted
	 * main; it is not cleared again once space is recovered.
	 */
	private static Exception startupException = null;

	/**
	 * Kept open for the life of the process, because the lock lasts only while this socket stays
	 * bound.
	 */
	private static ServerSocket singletonSocket;

	static {
		// Runs before main or serviceMain can start, so Lang, logging and the instance lock are
		// ready before any startup code uses them.
		initializeSystem();
	}

	public static void main(String[] args) {
		DateTime startTime = new DateTime();
		setupSystemProperties();

		System.out.println(Lang.get("services.startup.init.start"));

		catalina = launchCatalina();

		// Catalina serves the "loading" application during the whole startup, and "default" is
		// installed only at the very end of a successful run.
		catalina.installCatalinaApplication("loading");

		try {
			removeOldDumpFiles();

			boolean isMaintenanceModeFound = false;
			// Space is measured on the working directory's volume and compared with
			// CommonConstants.MIN_STARTUP_FREE_SPACE.
			long freeSpace = new File(System.getProperty("user.dir")).getUsableSpace();
			if (freeSpace < CommonConstants.MIN_STARTUP_FREE_SPACE) {
				Exception ex = new NotEnoughStartupFreeSpaceException(freeSpace, CommonConstants.MIN_STARTUP_FREE_SPACE);

				// With no maintenance mode config, the exception goes to the catch below, which
				// records it and parks this thread.
				if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() == null) {
					throw ex;
				} else {
					isMaintenanceModeFound = true;

					System.out.println("Found maintenance mode file during product startup.");
					startupException = ex;

					MaintenanceWatchdog.setEnableExitMaintenance(false);
					MaintenanceWatchdog.checkEnoughFreeSpace();

					// Polls the watchdog every 200 ms until it reports enough space; interrupts
					// are ignored, so only free space ends this loop.
					while (!MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							/* interrupted, show must go on */
						}
					}
				}
			}

			// Order matters here: updates run first, then the database encryption password is set,
			// then the Spring profile, and only then is the context built that depends on them.
			new ProductUpdater().checkAndUpdate();

			CommonUtils.setupDatabaseEncryptionPassword();

			SpringUtils.addProfile(UserdataSettingsServiceImpl.isProductionMode());

			FileSystemXmlApplicationContext bootstrapContext = new FileSystemXmlApplicationContext("classpath:/config/spring-bootstrap.xml");
			// The root context is a bean of the bootstrap context; passing it to
			// ContextLoaderListener makes it the parent of contexts created later.
			ctxRoot = (FileSystemXmlApplicationContext) bootstrapContext.getBean("rootContext");

			ContextLoaderListener.setParentContextRef(ctxRoot);

			if (isMaintenanceModeFound) {
				System.out.println("Enable exit maintenance mode during product startup.");
				MaintenanceWatchdog.setEnableExitMaintenance(true);
			}

			// Waits in 200 ms steps for the master tenant; an interrupt here makes main return
			// without installing "default" and without recording an exception.
			do {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			} while ((!MultitenancyInfoService.isMasterTenantEnabled()));

			DateTime endTime = new DateTime();

			// The elapsed time is in milliseconds: a start at 1000 and an end at 46000 reports
			// 45000.
			System.out.println(Lang.get("services.startup.init.done", endTime.getMillis() - startTime.getMillis()));

			catalina.installCatalinaApplication("default");
		} catch (Exception t) {
			startupException = t;

			t.printStackTrace();
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static Exception retrieveStartupException() {
		return startupException;
	}

	/**
	 * Catalina is initialised first, then the two hand-run updates execute, and only then is it
	 * started.
	 */
	private static CustomCatalina launchCatalina() {
		UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();

		String
         companyName = VersionService.getProductVersion().getCompany();

		CustomCatalina catalina = new CustomCatalina();

		catalina.setUserdataSettingsService(userdataSettingsService);

		catalina.setCompanyName(companyName);

		catalina.init();

		/* Database updates run by hand before the application is installed: */
		new Update_601_to_610().doUpdate(DatabaseManagementService.EMPTY);
		new Update_800_to_810().doUpdate(DatabaseManagementService.EMPTY);

		// With await off, start returns instead of blocking, so main can go on with the rest of
		// startup.
		catalina.setAwait(false);
		catalina.start();

		return catalina;
	}

	/**
	 * Binds a loopback port with a backlog of 1. If another process already holds the port, or
	 * this process already made the socket, the failure is logged and the process exits with -1.
	 */
	private synchronized static void ensureSingleApplicationInstance() {
		Logger logger = LogManager.getLogger("Main");

		try {
			if (singletonSocket != null) {
				throw new Exception(Lang.get("services.startup.socket.exists"));
			}

			InetAddress address = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			int socketNumber = CommonConstants.LOCK_SOCKET_PORT;
			singletonSocket = new ServerSocket(socketNumber, 1, address);
			logger.info(Lang.get("services.startup.socket.success", address.toString(), socketNumber));
		} catch (Exception e) {
			logger.info(Lang.get("services.startup.socket.failure", CommonConstants.LOCK_SOCKET_PORT, Utils.getDescription(e)));
			System.exit(-1);
		}
	}

	@Override
	public int serviceMain(String[] strings) throws ServiceException {
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		Thread t = new Thread(() -> {
			System.out.println("Passing control to bootstrap code.");
			main(strings);
		});

		t.setContextClassLoader(cl);
		t.start();

		System.out.println("Listening for service shutdown.");

		while (!isShutdown()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
		}

		runShutdownSequence();

		return 0;
	}

	private static void initializeSystem() {

		// This must come first, because every later Lang.get call formats its arguments through
		// this ICU MessageFormat strategy.
		Lang.setMessageFormatStrategy((locale, value, arguments) -> {
			return new MessageFormat(value, locale).format(arguments);
		});

		LoggingServiceImpl.setup();

		if (OsUtils.isUnix()) {
			installSignalHandlers();
		} else {
			System.out.println("Skipping installing signal handlers.");
		}

		UserdataSettingsServiceImpl.setup();

		// A failure while printing the environment banner is only printed, so startup goes on.
		try {
			printWelcomeMessage();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The lock is taken only in production mode; otherwise several instances may run at once.
		if (VersionService.isProductionMode()) {
			ensureSingleApplicationInstance();
		}

		/* security related */

		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new LdapGssSpnegoProvider());

		// Every response that passes SecurityHeadersFilter gets AbstractController's default
		// headers.
		SecurityHeadersFilter.setHeaderProcessor(resp -> {
			AbstractController.setDefaultHeaders(resp);
		});
	}

	/**
	 * Exit codes follow 128 plus the signal number: TERM 15 gives 143, INT 2 gives 130, QUIT 3
	 * gives 131 and ABRT 6 gives 134. Each handler is installed in its own try, so one failure
	 * does not stop the others.
	 */
	private static void installSignalHandlers() {
		System.out.println("Installing signal handlers.");

		/* This signal is used to handle system service shutdown: */
		SignalHandler termSignalHandler = signal -> {
			System.out.println("Got TERM signal.");

			runShutdownSequence();

			System.exit(128 + 15);
		};

		SignalHandler intSignalHandler = signal -> {
			System.out.println("Got INT signal.");

			runShutdownSequence();

			System.exit(128 + 2);
		};

		// ABRT exits at once, without running the shutdown sequence.
		SignalHandler abortSignalHandler = signal -> {
			System.out.println("Got ABRT signal.");

			System.exit(128 + 6);
		};

		SignalHandler quitSignalHandler = signal -> {
			System.out.println("Got QUIT signal.");

			runShutdownSequence();

			System.exit(128 + 3);
		};

		// HUP is only logged, so the process keeps running when it gets that signal.
		SignalHandler hupSignalHandler = signal -> {
			System.out.println("Got HUP, ignoring.");
		};

		try {
			Signal.handle(new Signal("HUP"), hupSignalHandler);
			System.out.println("Installed HUP signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			Signal.handle(new Signal("TERM"), termSignalHandler);
			System.out.println("Installed TERM signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			Signal.handle(new Signal("INT"), intSignalHandler);
			System.out.println("Installed INT signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			Signal.handle(new Signal("ABRT"), abortSignalHandler);
			System.out.println("Installed ABRT signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			Signal.handle(new Signal("QUIT"), quitSignalHandler);
			System.out.println("Installed QUIT signal handler.");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Each step has its own try, so a failing shutdown operation still lets the context be closed.
	 * It can be reached from both the service loop and the signal handlers.
	 */
	private static void runShutdownSequence() {
		System.out.println("Service shutdown in progress.");

		if (ctxRoot != null) {
			try {
				System.out.println("Service shutdown: InitiateProductShutdownOperation.");
				InitiateProductShutdownOperation shutdownHandler = ctxRoot
						.getBean(InitiateProductShutdownOperation.class);
				shutdownHandler.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				System.out.println("Service shutdown: destroying context.");
				ctxRoot.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/* Output some useful information about the environment: */
	private static void printWelcomeMessage() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

		// This is null on JVMs without the com.sun extension, and then both memory fields in the
		// banner are empty strings.
		com.sun.management.OperatingSystemMXBean sunOs = (os instanceof com.sun.management.OperatingSystemMXBean)
				? (com.sun.management.OperatingSystemMXBean) os
				: null;

		List<String> ipList = NetUtils.getCurrentEnvironmentNetworkIps(true, true, false);

		List<String> disksList = new ArrayList<>();

		// Disk lines are built only in production mode, each giving usable and total bytes in raw
		// and prettyBytes form.
		if (VersionService.isProductionMode()) {
			File[] roots = File.listRoots();

			for (File root : roots) {
				long usableSpace = root.getUsableSpace();
				long totalSpace = root.getTotalSpace();

				disksList.add(
						root.getAbsolutePath() + " " + usableSpace + " (" + RenderingUtils.prettyBytes(usableSpace) + ")"
								+ " / " + totalSpace + " (" + RenderingUtils.prettyBytes(totalSpace) + ") ");
			}
		}

		OsUtils.updateOsInfo();
		String versionInfo = BrandingResolver.getApplicationProductVersion().toString();

		String envInfo = Lang.get("services.startup.env", OsUtils.getOsName(), os.getArch(), OsUtils.getOsVersion(),
				os.getAvailableProcessors(), os.getSystemLoadAverage(),
				(sunOs == null) ? "" : RenderingUtils.prettyBytes(sunOs.getCommittedVirtualMemorySize()),
				(sunOs == null) ? "" : RenderingUtils.prettyBytes(sunOs.getTotalPhysicalMemorySize()));

		String jvmInfo = Lang.get("services.startup.jvm", System.getProperty("java.runtime.version"),
				System.getProperty("user.timezone"), System.getProperty("user.name"),
				System.getProperty("user.language"), System.getProperty("java.home"),
				StringUtils.join(runtime.getInputArguments(), ","));

		String hostname = NetUtils.getHostname();
		// Joining with CRLF plus a tab puts each IP and disk line on its own indented line in the
		// banner.
		String ipInfo = StringUtils.join(ipList.toArray(), "\r\n\t");
		String diskInfo = StringUtils.join(disksList.toArray(), "\r\n\t");

		String javaClassPath = runtime.getClassPath();

		System.out.println(
				Lang.get("services.startup.banner", versionInfo, envInfo, jvmInfo, hostname, ipInfo, diskInfo, javaClassPath));
	}

	private static void setupSystemProperties() {

		// Off Windows, the SecureRandom seed comes from /dev/urandom and strong SecureRandom uses
		// NativePRNGNonBlocking, so startup does not block waiting for entropy.
		if (!OsUtils.isWindows()) /* Those settings cannot be enabled on Windows */
		{
			System.setProperty("java.security.egd", "file:/dev/urandom");
			Security.setProperty("securerandom.strongAlgorithms", "NativePRNGNonBlocking");
		}

		System.setProperty("entityExpansionLimit", "64000"); /* JDK default limit on XML entity expansions */

		System.setProperty("h2.implicitRelativePath", "true"); /* Allow users to specify relative paths to H2 */

		System.setProperty("java.awt.headless", "true");

		// Successful DNS lookups are cached for 30 seconds and failed ones for 10 seconds.
		Security.setProperty("networkaddress.cache.ttl", "30");
		Security.setProperty("networkaddress.cache.negative.ttl", "10");

		/* Disabling the EHCache update check: */
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");

		// The relative value "tomcat" is resolved against the working directory.
		System.setProperty("catalina.home", "tomcat");

		System.setProperty("mail.mime.splitlongparameters", "false");

		/* Disable Liquibase summary: */
		System.setProperty("liquibase.command.update.showSummary", "OFF");
	}

	/**
	 * Deletes java_pid*.hprof heap dumps in the working directory. Matching directories are
	 * skipped, and the result of delete is ignored.
	 */
	private static void removeOldDumpFiles() {
		File dir = new File(".");
		FileFilter fileFilter = new WildcardFileFilter("java_pid*.hprof");
		File[] files = dir.listFiles(fileFilter);
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}
}
