/*
 * Loads user password hashes and group memberships from an LDAP directory into two shared maps
 * supplied by the caller. run performs one update through a Retryer. update binds as the admin
 * account, searches user objects under the user search base, stores each user's password
 * attribute, then searches groups whose memberUid names that user. Entries go into the shared maps
 * as they are found; names absent from this scan are removed afterwards, so readers can briefly
 * see old and new data mixed. Config is read only when access_type is ldap.
 */
package ru.selrotia.baje.ldap;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.typesafe.config.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selrotia.baje.config.MainConfig;

public class LdapInfoUpdater implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(LdapInfoUpdater.class);
    /**
     * Because the retryer stops after one attempt, it makes a single call and never retries, so
     * the fixed wait between attempts is never reached.
     */
    private static final int NUMBER_OF_GET_ATTEMPTS = 1;
    private static final long SECONDS_BEETWEEN_GET_ATTEMPTS = 1L;
    private Retryer<Boolean> retryer;
    private String userSearchDN;
    private String userObjectType;
    private String passwordAttr;
    private String ldapHost;
    private int ldapPort;
    private String adminDN;
    private String adminPass;
    private String groupObjectClass;
    private ConcurrentHashMap<String, List<String>> userGroupsMap;
    private String baseDn;
    private ConcurrentHashMap<String, String> userHashPassMap;

    public LdapInfoUpdater(
            MainConfig config,
            ConcurrentHashMap<String, String> userHashPassMap,
            ConcurrentHashMap<String, List<String>> userGroupsMap
    ) throws LdapException {
        if (config.accessConfig().getString("access_type").equals("ldap")) {
            Config ldapConfig = config.accessConfig().getConfig("ldap");
            this.ldapHost = ldapConfig.getString("host");
            this.ldapPort = ldapConfig.getInt("port");
            this.userSearchDN = ldapConfig.getString("user_search_dn");
            this.userObjectType = ldapConfig.getString("user_object_type");
            this.passwordAttr = ldapConfig.getString("password_attr");
            this.adminDN = ldapConfig.getString("admin_dn");
            this.adminPass = ldapConfig.getString("admin_pass");
            this.groupObjectClass = ldapConfig.getString("group_object_class");
            this.baseDn = ldapConfig.getString("base_dn");
            retryer = createRetryer();
            this.userGroupsMap = userGroupsMap;
            this.userHashPassMap = userHashPassMap;
        }
    }

    private static Retryer<Boolean> createRetryer() {
        return RetryerBuilder.<Boolean>newBuilder()
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(NUMBER_OF_GET_ATTEMPTS))
                .withWaitStrategy(WaitStrategies.fixedWait(SECONDS_BEETWEEN_GET_ATTEMPTS, TimeUnit.SECONDS))
                .build();
    }

    public void run() {
        try {
            // Any exception, including the retryer giving up, is logged and swallowed. A scheduled
            // executor cancels later runs of a task that throws, so this keeps the refresh going.
            retryer.call(this::update);
        } catch (Exception e) {
            logger.error("Failed update map with hashes of passwords", e);
        }
    }

    private Boolean update() throws LdapException, IOException {
        // These temporary maps hold the names seen in this scan; after the loop they decide which
        // old entries to drop.
        ConcurrentHashMap<String, String> tmpPass = new ConcurrentHashMap<String, String>();
        ConcurrentHashMap<String, List<String>> tmpGroup = new ConcurrentHashMap<String, List<String>>();

        LdapNetworkConnection connection = new LdapNetworkConnection(this.ldapHost, this.ldapPort);
        // Closed in finally, so a failed bind or search, or an entry without the password
        // attribute, does not leave the connection open.
        try {
            connection.bind(this.adminDN, this.adminPass);
            EntryCursor searchRes = connection.search(
                    this.userSearchDN,
                    String.format("(&(objectClass=%s))", this.userObjectType),
                    SearchScope.SUBTREE
            );
            Iterator<Entry> i = searchRes.iterator();
            while (i.hasNext()) {
                Entry u = i.next();
                Attribute pass = u.get(this.passwordAttr);
                // The user name is the value of the entry DN's first RDN; for example,
                // uid=u1,ou=people gives u1.
                String username = u.getDn().getRdns().get(0).getValue();
                // The password attribute's raw bytes are turned into a string using the platform
                // charset.
                tmpPass.put(username, new String(pass.getBytes()));
                userHashPassMap.put(username, new String(pass.getBytes()));
                EntryCursor groupSearchCursor = connection.search(
                        this.baseDn,
                        String.format("(&(objectClass=%s)(memberUid=uid=%s,%s))", this.groupObjectClass, username, this.userSearchDN),
                        SearchScope.SUBTREE
                );
                Iterator<Entry> groupIter = groupSearchCursor.iterator();
                List<String> groupsForUser = new ArrayList<>();
                while (groupIter.hasNext()) {
                    Entry g = groupIter.next();
                    groupsForUser.add(g.getDn().getRdns().get(0).getValue());
                    // The same list object is stored on every match and filled in place, so both
                    // maps end up with the full list. A user with no matching group gets no entry
                    // in either group map.
                    tmpGroup.put(username, groupsForUser);
                    userGroupsMap.put(username, groupsForUser);
                }
                groupSearchCursor.close();
            }
            searchRes.close();
        } finally {
            connection.close();
        }
        // Users that have no group in this scan are removed once all users are scanned.
        userGroupsMap
                .entrySet()
                .stream()
                .filter(x -> !tmpGroup.containsKey(x.getKey()))
                .forEach(x -> {
                    // Removing entries while streaming the entry set is allowed, because
                    // ConcurrentHashMap iterators are weakly consistent and do not throw
                    // ConcurrentModificationException.
                    userGroupsMap.remove(x.getKey());
                });
        // Passwords are pruned the same way against the password scan, so a user who lost all
        // groups keeps a password entry.
        userHashPassMap
                .entrySet()
                .stream()
                .filter(x -> !tmpPass.containsKey(x.getKey()))
                .forEach(x -> {
                    userHashPassMap.remove(x.getKey());
                });
        logger.info("Map with hashes of passwords and users groups successful updated.");
        // Returning normally lets the retryer count the call as a success.
        return true;
    }
}
