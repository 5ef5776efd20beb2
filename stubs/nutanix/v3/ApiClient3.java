/*
 * Stand-in for nutanix.v3.ApiClient3 (the generated Nutanix Prism v3 REST client, which no registry
 * serves). The program only switches its request dumping on and off; the client keeps the flag and
 * the logger that dumps go to.
 */
package nutanix.v3;

import java.util.logging.Logger;

public class ApiClient3 {

	private static volatile boolean debugMode;
	private static volatile Logger debugLogger;

	public static void setDebugMode(boolean debugMode, Logger logger) {
		ApiClient3.debugMode = debugMode;
		ApiClient3.debugLogger = debugMode ? logger : null;
	}
}
