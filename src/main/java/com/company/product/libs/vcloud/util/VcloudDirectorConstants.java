package com.company.product.libs.vcloud.util;

/**
 * Names and values of the vCloud Director REST API that the client and its callers share.
 */
public final class VcloudDirectorConstants {

    /**
     * The API versions this client speaks, the newest first; the newest one the server offers
     * is used.
     */
    public static final String[] SUPPORTED_API_VERSIONS = {"39.0", "38.0", "37.0", "36.0", "35.0", "34.0", "33.0", "32.0"};

    public static final String HEADER_AUTHORIZATION = "x-vcloud-authorization";
    public static final String HEADER_ACCESS_TOKEN = "X-VMWARE-VCLOUD-ACCESS-TOKEN";
    public static final String MEDIA_TYPE_ANY = "application/*+xml";

    /**
     * Paths of single objects; %s takes the object's uuid.
     */
    public static final String DETAIL_VAPP_URL = "/api/vApp/vapp-%s";
    public static final String DELETE_VM_URL = "/api/vApp/vm-%s";
    public static final String DETAIL_VDC_URL = "/api/vdc/%s";
    public static final String DETAIL_NETWORK_URL = "/api/network/%s";
    public static final String DETAIL_VC_URL = "/api/admin/extension/vimServer/%s";
    public static final String DETAIL_TASK_URL = "/api/task/%s";

    /**
     * Query types and filters of the query service.
     */
    public static final String QUERY_URL = "/api/query";
    public static final String QUERY_TYPE_VIRTUAL_CENTER = "virtualCenter";
    public static final String QUERY_TYPE_HOST = "host";
    public static final String QUERY_TYPE_DATASTORE = "datastore";
    public static final String QUERY_TYPE_ORGANIZATION = "organization";
    public static final String QUERY_TYPE_ADMIN_VDC = "adminOrgVdc";
    public static final String QUERY_TYPE_ADMIN_VAPP = "adminVApp";
    public static final String QUERY_TYPE_ADMIN_VM = "adminVM";
    public static final String FILTER_VC = "vc";
    public static final String FILTER_VDC = "vdc";
    public static final String FILTER_VAPP = "container";
    public static final String FILTER_NAME = "name";
    public static final String FILTER_MOREF = "moref";
    public static final String FILTER_OPERATOR_MATCHES_CASE_SENSITIVE = "==";
    public static final String FILTER_CONDITION_OR = ",";
    public static final String FILTER_CONDITION_AND = ";";
    /**
     * At most this many conditions go into one query, to keep its URL short.
     */
    public static final int MAX_PARAMS = 20;
    public static final int PAGE_SIZE = 128;

    public static final String NETWORK_NONE = "none";
    public static final String NETWORK_FENCE_MODE_BRIDGED = "bridged";
    public static final String NETWORK_FENCE_MODE_ISOLATED = "isolated";
    public static final String IP_ADDRESS_ALLOCATION_MODE_NONE = "NONE";
    public static final String IP_ADDRESS_ALLOCATION_MODE_DHCP = "DHCP";

    public static final String NS_VCLOUD = "http://www.vmware.com/vcloud/v1.5";
    public static final String NS_OVF = "http://schemas.dmtf.org/ovf/envelope/1";
    public static final String NS_EXTENSION = "http://www.vmware.com/vcloud/extension/v1.5";

    /**
     * The states a task ends or waits in, as the API names them.
     */
    public enum TASK_RESULT {
        SUCCESS("success"),
        ERROR("error"),
        CANCELED("canceled"),
        ABORTED("aborted"),
        RUNNING("running"),
        QUEUED("queued"),
        PRE_RUNNING("preRunning");

        private final String key;

        TASK_RESULT(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * A task in this state will not change any more.
         */
        public static boolean isFinal(String status) {
            return SUCCESS.key.equals(status) || ERROR.key.equals(status) || CANCELED.key.equals(status) || ABORTED.key.equals(status);
        }
    }

    private VcloudDirectorConstants() {
    }
}
