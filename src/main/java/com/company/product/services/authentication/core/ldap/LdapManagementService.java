package com.company.product.services.authentication.core.ldap;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.call.GetAllGroupsWithSidResponse;
import com.company.product.services.authentication.core.ldap.dto.CompositeLdapUserDataDomain;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo.FOLLOW_REFERRALS_MODE;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.spi.NamingManager;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo.FOLLOW_REFERRALS_MODE.FOLLOW;
import static com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo.FOLLOW_REFERRALS_MODE.IGNORE;

/**
 * Spring service bean; with chained accessors, the generated setters for the two injected
 * collaborators return this instance.
 */
@Service
@Accessors(chain = true)
public class LdapManagementService {

    /**
     * Receives error and localized info or warning messages from every method here that catches an
     * exception or reports search progress.
     */
    @Setter
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * Source of the referral mode and the read and connect timeout settings; each read is wrapped
     * so a failing lookup falls back to a default.
     */
    @Setter
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public static final String GSS_SPNEGO = "GSS-SPNEGO";
    /**
     * Compared against the text of a DNS SRV record to decide whether the record points at the
     * LDAPS port.
     */
    private static final String LDAP_SSL_PORT = "636";
    private static final String LDAP_PREFIX = "ldap://";
    private static final String LDAPS_PREFIX = "ldaps://";
    /**
     * Bit tested in userAccountControl by isEnabled; when this bit is set the account is reported
     * as disabled.
     */
    private static final int USER_ENABLED_FLAG = 2;

    /**
     * Page size for paged searches; together with MAX_REQUEST it also defines the limit checked by
     * isOverMaximum.
     */
    private static final int MAX_RECORDS_PER_REQUEST = 1000;
    /**
     * Upper bound on the number of paged search requests a single fetch makes.
     */
    private static final int MAX_REQUEST = 5;

    /**
     * Light mapper for getUsers that reads only login name and SID, matching the attributes listed
     * by buildShortAttributesForUser; it returns null when no login name can be built or an
     * attribute read fails, and getUsers drops null results.
     */
    private final Function<CompositeLdapUserDataDomain, LdapUserAccount> getShortUserData = new Function<CompositeLdapUserDataDomain, LdapUserAccount>() {
        @Override
        public LdapUserAccount apply(CompositeLdapUserDataDomain compositeLdapUserDataDomain) {
            try {
                SearchResult sr = compositeLdapUserDataDomain.getSearchResult();
                String defaultDomainName = compositeLdapUserDataDomain.getDefaultDomainName();
                String loginName = getLoginName(sr, defaultDomainName);
                if (loginName == null) {
                    return null;
                }
                return new LdapUserAccount(loginName, getSid(sr));
            } catch (NamingException e) {
                alerter.error(e);
            }
            return null;
        }
    };
    /**
     * Full mapper for getUsers, reading the attributes listed by buildFullAttributesForUser; like
     * the short mapper it yields null on a missing login name or a NamingException.
     */
    private final Function<CompositeLdapUserDataDomain, LdapUserAccount> getFullUserData = new Function<CompositeLdapUserDataDomain, LdapUserAccount>() {
        @Override
        public LdapUserAccount apply(CompositeLdapUserDataDomain compositeLdapUserDataDomain) {
            try {
                SearchResult sr = compositeLdapUserDataDomain.getSearchResult();
                String defaultDomainName = compositeLdapUserDataDomain.getDefaultDomainName();
                String loginName = getLoginName(sr, defaultDomainName);
                if (loginName == null) {
                    return null;
                }
                String strSid = getSid(sr);
                String primaryGroupSID = null;
                // The primary group SID is the user SID with its last part replaced by
                // primaryGroupID, e.g. S-1-5-21-1-2-3-1105 with primaryGroupID 513 gives
                // S-1-5-21-1-2-3-513; it stays null if either value is missing.
                if (sr.getAttributes().get("primaryGroupID") != null && strSid != null) {
                    primaryGroupSID = strSid.substring(0, strSid.lastIndexOf('-') + 1) + sr.getAttributes().get("primaryGroupID").get();
                }

                return new LdapUserAccount(loginName,
                    getDisplayName(sr, loginName),
                    getPropertyString(sr, "mail"),
                    getMemberOfForUser(sr),
                    isEnabled(sr),
                    strSid,
                    primaryGroupSID);
            } catch (NamingException e) {
                alerter.error(e);
            }
            return null;
        }
    };

    public static boolean isDomainAccount(String username) {
        return username.split("[\\\\@]").length == 2;
    }

    public static Pair<String, String> extractUsernameAndDomain(String fullUsername) {
        String domain = null;
        String username = fullUsername;
        String[] usernameParts = fullUsername.split("[\\\\@]");
        if (usernameParts.length == 2) {
            if (username.indexOf('@') > 0) {
                username = usernameParts[0];
                domain = usernameParts[1];
            } else {
                domain = usernameParts[0];
                username = usernameParts[1];
            }
        }
        return new ImmutablePair<String, String>(username, domain);
    }

    /**
     * Lowercases, splits on commas, trims and drops empty entries, so " Admins, ,Dev " becomes
     * [admins, dev]; null input gives an immutable empty list.
     */
    public static List<String> extractGroupsAsList(String groups) {
        if (groups == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(1);
        String[] groupArr = groups.toLowerCase().split(",");
        for (String group : groupArr) {
            group = group.trim();
            if (!StringUtils.isEmpty(group)) {
                result.add(group);
            }
        }

        return result;
    }

    public FOLLOW_REFERRALS_MODE getFollowReferralsModeOption() {
        String modeString = null;

        // Any failure while reading the setting is swallowed and treated like an absent value,
        // which selects FOLLOW below.
        try {
            modeString = settingsService.getValue("system.auth.ad.integration.follow.referrals");
        } catch (Throwable ignored) {
        }

        FOLLOW_REFERRALS_MODE mode;
        // Null, empty and "follow" in any case select FOLLOW, "ignore" in any case selects IGNORE,
        // and any other text throws FeatureNotSupportedException.
        if (FOLLOW.name().equalsIgnoreCase(modeString) || modeString == null || modeString.isEmpty()) {
            mode = FOLLOW;
        } else if (IGNORE.name().equalsIgnoreCase(modeString)) {
            mode = IGNORE;
        } else {
            throw new FeatureNotSupportedException("unsupported mode: " + modeString);
        }
        return mode;
    }

    /**
     * Returns the setting parsed as an int, or defaultValue when the lookup fails, the value is
     * null or it is not a number.
     */
    public int getTimeoutSetting(String key, int defaultValue) {
        try {
            return Integer.parseInt(settingsService.getValue(key));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Returns a URL with scheme for the preferred DC when one is given, otherwise for the first
     * DNS SRV record of the domain; returns null when no record is found, when LDAPS is required
     * but the record is not on the LDAPS port, or on any error.
     */
    @SuppressWarnings("ConstantConditions")
    public String getLdapServer(String ldapDomain, @N String preferredDc, boolean useLdaps) {
        try {
            // A preferred DC is used as given, with the scheme chosen only by useLdaps and no DNS
            // lookup.
            if (!StringUtils.isEmpty(preferredDc)) {
                String prefix = useLdaps ? LDAPS_PREFIX : LDAP_PREFIX;
                return prefix + preferredDc;
            }

            // Only the first record in the order returned by DNS is considered.
            List<String> serverRecords = getSRVRecords(ldapDomain);
            if (serverRecords.isEmpty()) {
                return null;
            }
            String serverRecord = serverRecords.get(0);
            boolean useSsl = serverRecord.contains(LDAP_SSL_PORT);
            if (useLdaps && !useSsl) {
                return null;
            }
            // SRV record text ends with the target host and a trailing dot, so "0 100 389
            // dc1.example.com." yields "dc1.example.com".
            String hostName = serverRecord.substring(serverRecord.lastIndexOf(' ') + 1, serverRecord.length() - 1);
            String prefix = useSsl ? LDAPS_PREFIX : LDAP_PREFIX;
            return prefix + hostName;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Opens a connection and maps failures to response types: an unreachable controller or failed
     * LDAPS retry gives failDcNotReachable, rejected credentials give
     * failInvalidUsernameOrPassword, anything else gives failOther with the error description.
     */
    public LdapAuthenticateResponse authenticate(LdapConnectionInfo connectionInfo) {
        LdapConnection connection;
        try {
            try {
                connection = createConnection(connectionInfo);
            } catch (AuthenticationNotSupportedException e) {
                connection = tryWithLdaps(connectionInfo, e);
            }
        } catch (CommunicationException ce) {
            // An unreachable server that was already addressed over LDAPS is not retried, and the
            // message says the controller does not accept LDAPS.
            if (connectionInfo.getLdapServerUrl().startsWith(LDAPS_PREFIX)) {
                alerter.error(ce);
                return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.use.ldaps"));
            }

            try {
                connection = tryWithLdaps(connectionInfo, ce);
            } catch (Throwable t) {
                alerter.error(ce);
                if (!ce.equals(t)) {
                    alerter.error(t);
                }
                return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.reachable"));
            }
        } catch (AuthenticationException ae) {
            try {
                connection = tryWithLdaps(connectionInfo, ae);
            } catch (Throwable t) {
                alerter.error(ae);
                if (!ae.equals(t)) {
                    alerter.error(t);
                }
                return LdapAuthenticateResponse.failInvalidUsernameOrPassword(Lang.get("services.auth.ad.login.domain.invalid.credentials"));
            }
        } catch (Throwable t) {
            alerter.error(t);
            return LdapAuthenticateResponse.failOther(Utils.getDescription(t));
        }
        return LdapAuthenticateResponse.success(connection);
    }

    protected LdapConnection tryWithLdaps(LdapConnectionInfo connectionInfo, Throwable original) throws Throwable {
        String ldapServerUrl = connectionInfo.getLdapServerUrl();
        if (connectionInfo.getLdapServerUrl().startsWith(LDAP_PREFIX)) {
            alerter.l7info("services.ad.switching.to.ldaps", ldapServerUrl, Utils.getDescription(original));
            ldapServerUrl = ldapServerUrl.replace(LDAP_PREFIX, LDAPS_PREFIX);
            LdapConnectionInfo newConnectionInfo = new LdapConnectionInfo(
                ldapServerUrl, connectionInfo.getDomainName(), connectionInfo.getUsername(),
                connectionInfo.getPassword(), connectionInfo.getFollowReferralsMode());
            return createConnection(newConnectionInfo);
        }

        throw original;
    }

    /**
     * Collects the lowercased CN of each group matching the optional name filter from its
     * distinguishedName; returns null when the search fails, which getNonExistingGroups treats as
     * nothing found.
     */
    public Set<String> getAllGroups(LdapConnection connection, List<String> filterGroups) {
        try {
            String[] attrIDs = {"distinguishedName"};
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // With groups a and b the filter is (&(objectClass=group)(|(cn=a)(cn=b))); with no
            // groups it is (&(objectClass=group)).
            String filter = "(&(objectClass=group)" + buildGroupsFilter(filterGroups) + ")";
            Set<String> groups = new HashSet<>();
            collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);
            return groups;
        } catch (NamingException e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * The method is to fetch AD groups with SID by pagination request,
     * at most MAX_REQUEST pages of MAX_RECORDS_PER_REQUEST records.
     */
    public GetAllGroupsWithSidResponse getAllGroupsWithSid(LdapConnection connection, List<String> filterGroups) throws Exception {
        // The context belongs to the caller's connection, so the paging controls set here are
        // removed in the finally block before the context is reused.
        LdapContext ctx = connection.getContext();
        try {
            List<LdapGroup> groups = new ArrayList<>();
            String[] attrIDs = {"distinguishedName", "objectSid", "memberOf"};
            String filter = "(&(objectClass=group)" + buildGroupsFilter(filterGroups) + ")";
            // The first page request is sent with critical set to true and no cookie.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, true)});
            int numberRequest = 0;
            byte[] cookie = null;
            do {
                SearchControls ctls = new SearchControls();
                ctls.setReturningAttributes(attrIDs);
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration<SearchResult> answer = ctx.search(toPath(connection.getDomainName()), filter, ctls);
                numberRequest++;
                // Each result becomes an LdapGroup with the CN in its original case, the decoded
                // SID and the CN of only the first memberOf value, or null when the group has no
                // memberOf.
                while (answer.hasMoreElements()) {
                    SearchResult sr = answer.next();
                    Attributes attributes = sr.getAttributes();
                    if (attributes != null) {
                        String name = (String) attributes.get("distinguishedName").get();
                        String groupCN = extractCnWithoutLowerCase(name);
                        // objectSid arrives as bytes because createConnection registers it as a
                        // binary attribute.
                        byte[] sid = (byte[]) attributes.get("objectSid").get();
                        String strSid = decodeSid(sid);
                        String parentGroup;
                        if (attributes.get("memberOf") != null) {
                            parentGroup = extractCnWithoutLowerCase((String) attributes.get("memberOf").get());
                        } else {
                            parentGroup = null;
                        }
                        // Results with neither a name nor a SID are skipped instead of being added
                        // as empty groups.
                        if (groupCN == null && strSid == null) {
                            continue;
                        }
                        LdapGroup groupAD = new LdapGroup(groupCN, strSid, parentGroup);
                        groups.add(groupAD);
                    }
                }
                // The server returns the paging cookie in a response control; a null or empty
                // cookie marks the last page and ends the loop.
                Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    alerter.l7info("services.ad.fetch.all.groups.no.control.were.sent");
                }
                // The next request must carry the cookie from the previous response so the server
                // continues where the last page ended.
                ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, cookie, Control.CRITICAL)});

            } while (cookie != null && numberRequest < MAX_REQUEST);
            // A remaining cookie means the loop stopped at MAX_REQUEST pages, up to 5 × 1000 =
            // 5000 groups, while the server still had more.
            boolean hasMoreItems = cookie != null;
            alerter.l7info("services.ad.fetch.all.groups.number.request", numberRequest, MAX_RECORDS_PER_REQUEST, hasMoreItems);
            return new GetAllGroupsWithSidResponse(groups, hasMoreItems);
        } finally {
            ctx.setRequestControls(null);
        }
    }

    /**
     * A non-null username wins and matches one account exactly; for "a*b" this gives
     * (&(objectClass=user)(sAMAccountName=a\2ab)). Otherwise a non-empty list becomes an OR of
     * sAMAccountName terms, and with neither every user object matches.
     */
    public String buildStringUserFilter(String username, List<String> filterUsers) {
        if (username != null) {
            return "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(username) + "))";
        } else if (CollectionUtils.isNotEmpty(filterUsers)) {
            return "(&(objectClass=user)" + buildUsersFilter(filterUsers) + ")";
        } else {
            return "(&(objectClass=user))";
        }
    }

    /**
     * Same selection as buildStringUserFilter, except that a single login is matched on
     * userPrincipalName; the list branch still matches sAMAccountName.
     */
    public String buildStringUserPrincipalNameFilter(String loginName, List<String> filterUsers) {
        if (loginName != null) {
            return "(&(objectClass=user)(userPrincipalName=" + escapeFilterValue(loginName) + "))";
        } else if (CollectionUtils.isNotEmpty(filterUsers)) {
            return "(&(objectClass=user)" + buildUsersFilter(filterUsers) + ")";
        } else {
            return "(&(objectClass=user))";
        }
    }

    /**
     * Every attribute the full mapper reads, including userAccountControl for isEnabled and
     * primaryGroupID for the primary group SID.
     */
    public String[] buildFullAttributesForUser() {
        return new String[]{"displayName", "userPrincipalName", "sAMAccountName", "memberOf", "mail",
            "distinguishedName", "userAccountControl", "objectSid", "primaryGroupID"};
    }

    /**
     * Only the attributes the short mapper needs: the two name attributes for getLoginName and
     * objectSid for the SID.
     */
    public String[] buildShortAttributesForUser() {
        return new String[]{"userPrincipalName", "sAMAccountName", "objectSid"};
    }

    /**
     * The method is to fetch AD users with pagination request.
     */
    public List<LdapUserAccount> getUsers(LdapConnection connection, final Function<CompositeLdapUserDataDomain, LdapUserAccount> function, String searchFilter, String[] attrIDs) {
        // Runs the filter as a paged subtree search under the domain root and maps each result
        // with the given function; errors are logged and whatever was collected so far is
        // returned.
        String domainName = connection.getDomainName();
        List<LdapUserAccount> usersList = new ArrayList<>();
        // Passed to the mapper as the domain suffix with its '@', e.g. "@corp.local", which
        // getLoginName appends to sAMAccountName.
        String defaultDomainName = "@" + domainName;
        byte[] cookie = null;
        try {
            LdapContext ctx = connection.getContext();
            // Unlike the group fetch, the first page request here is sent as non-critical.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, false)});
            int numberRequest = 0;
            do {
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctls.setReturningAttributes(attrIDs);
                NamingEnumeration<SearchResult> fetchData = ctx.search(toPath(domainName), searchFilter, ctls);
                numberRequest++;
                while (fetchData.hasMoreElements()) {
                    SearchResult sr = fetchData.next();
                    // Mapper results of null, such as accounts without a usable login name, are
                    // left out of the list.
                    LdapUserAccount user = function.apply(new CompositeLdapUserDataDomain(sr, defaultDomainName));
                    if (user != null) {
                        usersList.add(user);
                    }
                }
                // Reads the cookie for the next page as in getAllGroupsWithSid; with no cookie the
                // loop ends.
                Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    alerter.l7info("services.ad.fetch.all.users.no.control.were.sent");
                }
                // Later page requests carry the cookie and are marked critical.
                ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, cookie, Control.CRITICAL)});
            } while (cookie != null && numberRequest <= MAX_REQUEST);
            alerter.l7info("services.ad.fetch.all.users.number.request", numberRequest, MAX_RECORDS_PER_REQUEST);
        } catch (NamingException | IOException e) {
            alerter.error(e);
        } finally {
            try {
                // Paging controls are removed from the shared context even after a failure, so
                // later searches on this connection are not paged.
                connection.getContext().setRequestControls(null);
            } catch (NamingException e) {
                alerter.error(e);
            }
        }
        return usersList;
    }

    /**
     * Combines the primary group name from getUserPrimaryGroup with the lowercased CN of each
     * memberOf value of the connected user's account, found by sAMAccountName.
     */
    public Set<String> getUserGroups(LdapConnection connection) {
        Set<String> groups = new HashSet<>();
        String userPrimaryGroups = getUserPrimaryGroup(connection);
        groups.add(userPrimaryGroups);
        try {
            String[] attrIDs = {"memberOf"};
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(connection.getUsername()) + "))";
            collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);

            return groups;
        } catch (NamingException e) {
            alerter.error(e);
            // On a search failure the set already holds the primary group result and any names
            // collected before the error.
            return groups;
        }
    }

    public Function<CompositeLdapUserDataDomain, LdapUserAccount> getFullUserDataFunction() {
        return getFullUserData;
    }

    public Function<CompositeLdapUserDataDomain, LdapUserAccount> getShortUserDataFunction() {
        return getShortUserData;
    }

    /**
     * Searches the domain subtree and adds the lowercased CN of every value of every returned
     * attribute, so it serves both the distinguishedName of groups and the memberOf values of a
     * user.
     */
    private void collectItemNames(Collection<String> result, String domainName, DirContext ctx, SearchControls searchControls, String filter) throws NamingException {
        NamingEnumeration<SearchResult> answer = ctx.search(toPath(domainName), filter, searchControls);

        while (answer.hasMoreElements()) {
            SearchResult sr = answer.next();
            Attributes attrs = sr.getAttributes();
            if (attrs != null) {
                NamingEnumeration ae = attrs.getAll();
                while (ae.hasMoreElements()) {
                    Attribute attr = (Attribute) ae.next();
                    Enumeration values = attr.getAll();

                    while (values.hasMoreElements()) {
                        String item = (String) values.nextElement();
                        // Values without a CN part yield null and are not added.
                        String itemName = extractCn(item);
                        if (itemName != null) {
                            result.add(itemName);
                        }
                    }
                }
            }
        }
    }

    /**
     * ORs one escaped (cn=...) term per group name, or returns an empty string so the caller's
     * filter has no name condition.
     */
    private String buildGroupsFilter(List<String> filterGroups) {
        if (filterGroups != null && !filterGroups.isEmpty()) {
            StringBuilder builder = new StringBuilder("(|");
            for (String filterGroup : filterGroups) {
                builder.append("(cn=").
                    append(escapeFilterValue(filterGroup)).
                    append(")");
            }
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    /**
     * ORs one escaped (sAMAccountName=...) term per user name, or returns an empty string when
     * there are none.
     */
    private String buildUsersFilter(List<String> filterUsers) {
        if (filterUsers != null && !filterUsers.isEmpty()) {
            StringBuilder builder = new StringBuilder("(|");
            for (String filterUser : filterUsers) {
                builder.append("(sAMAccountName=").
                    append(escapeFilterValue(filterUser)).
                    append(")");
            }
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged; otherwise "(x)" becomes "\28x\29", so user input cannot
        // change the structure of the filter it is placed in.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Finds the user by sAMAccountName, builds the primary group SID from objectSid and
     * primaryGroupID, then looks up that group's sAMAccountName and returns it lowercased; returns
     * null when either search finds no match or more than one, or on a NamingException.
     */
    public String getUserPrimaryGroup(LdapConnection connection) {
        String primaryGroupSID = null;
        String primaryGroupName = null;
        try {
            LdapContext ctx = connection.getContext();

            String[] attrIDs = {"objectSid", "primaryGroupID"};
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String domainName = connection.getDomainName();

            String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(connection.getUsername()) + "))";
            NamingEnumeration<SearchResult> answer = ctx.search(toPath(domainName), filter, controls);

            SearchResult searchResult = null;
            if (answer.hasMoreElements()) {
                searchResult = answer.nextElement();
                // A second matching account makes the result ambiguous, so null is returned.
                if (answer.hasMoreElements()) {
                    return primaryGroupName;
                }
                String strPrimaryGroupID = (String) searchResult.getAttributes().get("primaryGroupID").get();
                byte[] objectSID = (byte[]) searchResult.getAttributes().get("objectSid").get();
                String strObjectSid = decodeSid(objectSID);
                // Keeps the user SID up to and including its last dash and appends the group RID,
                // e.g. S-1-5-21-1-2-3-1105 and 513 give S-1-5-21-1-2-3-513.
                primaryGroupSID = strObjectSid.substring(0, strObjectSid.lastIndexOf('-') + 1) + strPrimaryGroupID;
            }

            if (primaryGroupSID == null) {
                return primaryGroupName;
            }
            // The SID is placed in the filter in its string form, unescaped.
            String searchFilter = "(&(objectClass=group)(objectSid=" + primaryGroupSID + "))";
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"sAMAccountName"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration<SearchResult> results = ctx.search(toPath(domainName), searchFilter, searchControls);
            if (results.hasMoreElements()) {
                searchResult = results.nextElement();
                if (results.hasMoreElements()) {
                    return primaryGroupName;
                }

                primaryGroupName = ((String) (searchResult.getAttributes().get("sAMAccountName").get()));
            }
            // Lowercased to match the group names produced by extractCn.
            return primaryGroupName == null ? null : primaryGroupName.toLowerCase();
        } catch (NamingException e) {
            alerter.error(e);
        }
        return primaryGroupName;
    }

    /**
     * Turns the binary SID layout into text: revision byte, sub-authority count byte, six
     * big-endian authority bytes, then four-byte little-endian sub-authorities; bytes
     * 1,2,0,0,0,0,0,5,32,0,0,0,32,2,0,0 give S-1-5-32-544.
     */
    private static String decodeSid(byte[] sid) {
        final StringBuilder strSid = new StringBuilder("S-");

        final int revision = sid[0];
        strSid.append(revision);

        // Masked so a count above 127 is not read as negative.
        int countSubAuths = sid[1] & 0xFF;

        long authority = 0;
        // Byte 2 lands in the highest of the six authority bytes and byte 7 in the lowest.
        for (int i = 2; i <= 7; i++) {
            authority |= ((long) sid[i]) << (8 * (5 - (i - 2)));
        }
        strSid.append("-");
        // Format authority as hex
        strSid.append(Long.toHexString(authority));
        int offset = 8;
        int size = 4;
        for (int j = 0; j < countSubAuths; j++) {
            long subAuthority = 0;
            for (int k = 0; k < size; k++) {
                // Little-endian: the first byte is the lowest, so 32,2,0,0 gives 32 + 2 × 256 =
                // 544.
                subAuthority |= ((long) (sid[offset + k] & 0xFF)) << (8 * k);
            }

            strSid.append("-").append(subAuthority);
            offset += size;
        }
        return strSid.toString();
    }

    /**
     * Lowercases the path and returns the value after '=' in the first comma-separated part
     * starting with "cn"; "CN=Domain Users,CN=Users,DC=corp" gives "domain users", and a path with
     * no such part gives null.
     */
    @Deprecated
    private String extractCn(String path) {
        path = path.toLowerCase();
        String[] parts = path.split(",");
        for (String part : parts) {
            if (part.startsWith("cn")) {
                return part.split("=")[1];
            }
        }
        return null;
    }

    /**
     * Queries DNS through the JNDI DNS provider for the SRV records of _ldap._tcp.<domain> and
     * returns each record as text in the order received.
     */
    protected List<String> getSRVRecords(String ldapDomain) throws NamingException {
        DirContext context = (DirContext) NamingManager.getURLContext("dns", new Hashtable<String, Object>());
        String ldapDNSUrl = "dns:///_ldap._tcp." + ldapDomain;
        String[] attrIds = {"SRV"};
        Attributes attributes = context.getAttributes(ldapDNSUrl, attrIds);

        Attribute servers = attributes.get("SRV");
        List<String> serverRecords = new LinkedList<>();
        for (int i = 0; i < servers.size(); i++) {
            String s = (String) servers.get(i);
            serverRecords.add(s);
        }

        return serverRecords;
    }

    /**
     * Builds the JNDI environment and opens an InitialLdapContext, which performs the bind, so
     * wrong credentials or an unreachable host surface here as NamingException subclasses that
     * authenticate handles.
     */
    public LdapConnection createConnection(LdapConnectionInfo connectionInfo) throws NamingException {
        Hashtable<String, Object> env = getEnvironment(connectionInfo);

        // Without this, the provider would return objectSid as a String, and the byte[] casts
        // before decodeSid would fail.
        env.put("java.naming.ldap.attributes.binary", "objectSID");

        return new LdapConnection(connectionInfo.getDomainName(), connectionInfo.getUsername(), connectionInfo.getLdapServerUrl(), new InitialLdapContext(env, null));
    }

    /**
     * Builds the JNDI environment: read timeout and referral mode for every URL, then the bind
     * settings chosen by the URL scheme.
     */
    private Hashtable<String, Object> getEnvironment(LdapConnectionInfo connectionInfo) {
        String ldapServerUrl = connectionInfo.getLdapServerUrl();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getTimeoutSetting("system.auth.ad.integration.read.timeout", CommonConstants.DEFAULT_LDAP_READ_TIMEOUT)));
        env.put(Context.REFERRAL, resolveFollowReferralModeString(connectionInfo.getFollowReferralsMode()));
        env.put(Context.PROVIDER_URL, ldapServerUrl);
        env.put(Context.SECURITY_CREDENTIALS, connectionInfo.getPassword());

        // LDAPS binds use simple authentication with a user@domain principal over the
        // LdapSSLSocketFactory socket factory.
        if (ldapServerUrl.startsWith("ldaps")) {
            env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            String principal = getPrincipal(connectionInfo.getDomainName(), connectionInfo.getUsername());
            env.put(Context.SECURITY_PRINCIPAL, principal);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, GSS_SPNEGO);
            env.put(Context.SECURITY_PRINCIPAL, connectionInfo.getUsername());
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getTimeoutSetting("system.auth.ad.integration.connect.timeout", CommonConstants.DEFAULT_LDAP_CONNECT_TIMEOUT)));
        }

        return env;
    }

    /**
     * Maps the enum to the value JNDI expects for Context.REFERRAL; any other constant throws
     * FeatureNotSupportedException.
     */
    private String resolveFollowReferralModeString(FOLLOW_REFERRALS_MODE followReferralsMode) {
        String mode;
        switch (followReferralsMode) {
            case FOLLOW:
                mode = "follow";
                break;
            case IGNORE:
                mode = "ignore";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported mode: " + followReferralsMode);
        }
        return mode;
    }

    private String getPrincipal(String domainName, String username) {
        return username + "@" + domainName;
    }

    /**
     * Converts a DNS domain to the search base used by every search here, e.g. "corp.example.com"
     * gives "dc=corp,dc=example,dc=com".
     */
    private String toPath(String domainName) {
        StringBuilder buf = new StringBuilder();
        for (String token : domainName.split("\\.")) {
            /* empty tokens (e.g. from a trailing dot in the domain) are not added to the path */
            if (token.length() == 0) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append("dc=").append(token);
        }

        return buf.toString();
    }

    /**
     * Returns the CN, in its original case, of each memberOf value, or an empty list when the
     * attribute is absent.
     */
    private List<String> getMemberOfForUser(SearchResult sr) throws NamingException {
        List<String> result = new ArrayList<>();
        if (sr.getAttributes().get("memberOf") != null) {
            Attribute memberOf = sr.getAttributes().get("memberOf");
            int size = memberOf.size();
            for (int i = 0; i < size; i++) {
                result.add(extractCnWithoutLowerCase((String) memberOf.get(i)));
            }
        }
        return result;
    }

    /**
     * Returns the value after '=' in the first part longer than three characters whose first two
     * characters are "cn" in any case; "CN=Admins,DC=corp" gives "Admins", and no match gives
     * null.
     */
    private String extractCnWithoutLowerCase(String path) {
        String[] parts = path.split(",");
        for (String part : parts) {
            if (part.length() > 3 && part.substring(0, 2).equalsIgnoreCase("cn")) {
                return part.split("=")[1];
            }
        }
        return null;
    }

    /**
     * Returns the preferred group names that no directory group matches: null when none are
     * configured, the whole list when the search fails, and otherwise the missing ones.
     */
    public List<String> getNonExistingGroups(LdapConnection connection, String preferredGroups) {
        List<String> tempGroups = extractGroupsAsList(preferredGroups);
        if (CollectionUtils.isEmpty(tempGroups)) {
            return null;
        }
        // The search is limited to the configured names, and both sides are lowercase, so "Admins,
        // Dev" against a directory holding only Admins gives [dev].
        Set<String> allAdGroups = getAllGroups(connection, tempGroups);
        if (allAdGroups == null) {
            // The search failed, so none of the groups can be found.
            return tempGroups;
        }
        List<String> notExistingGroups = new ArrayList<>(tempGroups.size());

        for (String tempGroup : tempGroups) {
            if (!allAdGroups.contains(tempGroup)) {
                notExistingGroups.add(tempGroup);
            }
        }
        return notExistingGroups;
    }

    /**
     * Compares against the paging limit of 1000 × 5 = 5000 records, so 5000 is false and 5001 is
     * true.
     */
    public boolean isOverMaximum(int number) {
        return number > MAX_RECORDS_PER_REQUEST * MAX_REQUEST;
    }

    /**
     * Accounts without userAccountControl count as enabled.
     */
    private boolean isEnabled(SearchResult sr) throws NamingException {
        boolean enabled = true;

        if (sr.getAttributes().get("userAccountControl") != null) {
            String userAccountControl = (String) sr.getAttributes().get("userAccountControl").get();

            // For 514 (512 | 2) the bit is set and the account is disabled; for 512 it is clear
            // and the account is enabled.
            if ((Long.parseLong(userAccountControl) & USER_ENABLED_FLAG) != 0) {
                enabled = false;
            }
        }

        return enabled;
    }

    private String getDisplayName(SearchResult sr, String loginName) throws NamingException {
        String displayName = getPropertyString(sr, "displayName");
        return displayName != null ? displayName : loginName.split("@")[0];
    }

    /**
     * Returns the first value of the attribute as a String, or null when the entry lacks it.
     */
    private String getPropertyString(SearchResult sr, String property) throws NamingException {
        return sr.getAttributes().get(property) != null ? (String) sr.getAttributes().get(property).get() : null;
    }

    /**
     * Returns the decoded SID, or null when objectSid was not returned.
     */
    private String getSid(SearchResult sr) throws NamingException {
        if (sr.getAttributes().get("objectSid") != null) {
            byte[] byteSid = (byte[]) sr.getAttributes().get("objectSid").get();
            return decodeSid(byteSid);
        }
        return null;
    }

    /**
     * Builds the login as sAMAccountName plus a domain suffix; null only when sAMAccountName
     * contains '@' and there is no userPrincipalName to use instead.
     */
    private String getLoginName(SearchResult sr, String defaultDomainName) throws NamingException {
        String loginName;
        String sAMAccountName = (String) sr.getAttributes().get("sAMAccountName").get();

        // A sAMAccountName that already holds '@' cannot take a suffix, so the full
        // userPrincipalName becomes the login and a warning is logged.
        if (sAMAccountName.contains("@")) {
            if (sr.getAttributes().get("userPrincipalName") == null) {
                alerter.l7warn("services.ad.ldap.not.valid", sAMAccountName);
                return null;
            }
            loginName = (String) sr.getAttributes().get("userPrincipalName").get();
            alerter.l7warn("services.ad.ldap.containing.special.character.in.sAMAccountName", loginName, sAMAccountName);
        } else {
            String userPrincipalName = sr.getAttributes().get("userPrincipalName") != null ? (String) sr.getAttributes().get("userPrincipalName").get() : null;

            String domain = null;
            if (userPrincipalName != null && userPrincipalName.contains("@")) {
                domain = userPrincipalName.substring(userPrincipalName.lastIndexOf('@'));
            } else {
                domain = defaultDomainName;
            }
            // A UPN suffix other than the connected domain is still used, but a warning is logged;
            // comparison ignores case.
            if (!domain.equalsIgnoreCase(defaultDomainName)) {
                alerter.l7warn("services.ad.ldap.upn.not.have.domain.name.like.configuration", sAMAccountName, userPrincipalName);
            }
            loginName = sAMAccountName + domain;
        }
        return loginName;
    }
}
