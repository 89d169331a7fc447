/*
 * Runs an in-memory UnboundID directory, points the proxy at it through system properties, and
 * checks login, group rights and refresh against real LDAP data. Order matters: the directory must
 * listen before the proxy starts, and the test waits for the first LDAP load before sending any
 * request. Later steps change the directory, call LdapInfoUpdater.run directly so the change
 * applies at once, and count connections in the directory's access log.
 */
package ru.selrotia.baje.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerTool;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.asynchttpclient.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.selrotia.baje.http.RunningProxy;

import static org.assertj.core.api.Assertions.assertThat;
import static ru.selrotia.baje.http.RunningProxy.send;

/**
 * The proxy in LDAP mode, with users and groups from an in-memory directory serving
 * ldap/example.ldif. Runs in a JVM of its own, since MainConfig reads the config once per JVM.
 */
public class LdapEndToEndTest {

    private static InMemoryDirectoryServer directory;
    private static RunningProxy proxy;

    @BeforeClass
    public static void start() throws Exception {
        // as the README serves it, but on a free port and with a fresh access log
        Files.deleteIfExists(Paths.get("target/ldap-access.log"));
        InMemoryDirectoryServerTool tool = new InMemoryDirectoryServerTool(System.out, System.err);
        // Port 0 makes the directory choose a free port, read back later through getListenPort;
        // the access log records each CONNECT and DISCONNECT counted at the end.
        assertThat(tool.runTool("--baseDN", "dc=example,dc=com", "--port", "0",
                "--ldifFile", "src/test/resources/ldap/example.ldif",
                "--additionalBindDN", "cn=admin,dc=example,dc=com",
                "--additionalBindPassword", "admin-secret",
                "--accessLogFile", "target/ldap-access.log")).isEqualTo(ResultCode.SUCCESS);
        directory = tool.getDirectoryServer();

        // Both properties must be set before RunningProxy starts the application, so it comes up
        // in LDAP mode on this port.
        System.setProperty("access.access_type", "ldap");
        System.setProperty("access.ldap.port", String.valueOf(directory.getListenPort()));
        proxy = new RunningProxy();

        // The bean is the map of user password hashes filled from LDAP; polling it up to 100 times
        // at 100 ms, about ten seconds, waits for the first load to hold ldapreader.
        Map<?, ?> userHashPassMap = proxy.context.getBean("userHashPassMap", Map.class);
        for (int i = 0; i < 100 && !userHashPassMap.containsKey("ldapreader"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.close();
        directory.shutDown(true);
    }

    @Test
    public void ldapUserIsCheckedByItsPasswordAndGroups() throws Exception {
        Response select = send(proxy.get("ldapreader", "ldapreader-secret", "SELECT * FROM system.one"));
        assertThat(select.getStatusCode()).isEqualTo(200);
        // system.one holds a single row whose value is 0.
        assertThat(select.getResponseBody()).isEqualTo("0\n");

        Response wrongPassword = send(proxy.get("ldapreader", "wrong", "SELECT 1"));
        assertThat(wrongPassword.getStatusCode()).isEqualTo(403);
        assertThat(wrongPassword.getResponseBody()).isEqualTo("Please set valid user and password!\n");

        Response write = send(proxy.get("ldapreader", "ldapreader-secret", "INSERT INTO default.t VALUES (1)"));
        assertThat(write.getStatusCode()).isEqualTo(403);
        assertThat(write.getResponseBody()).isEqualTo("ldapreader does not have access to one of the databases in query.\n");

        // out of its only group, the next refresh takes its read access away
        directory.modify("cn=readers,ou=groups,dc=example,dc=com",
                new Modification(ModificationType.DELETE, "memberUid"));
        // Calling run on the bean does one refresh in this thread, so the very next request
        // already sees the changed group.
        proxy.context.getBean(LdapInfoUpdater.class).run();
        assertThat(send(proxy.get("ldapreader", "ldapreader-secret", "SELECT * FROM system.one")).getStatusCode())
                .isEqualTo(403);

        // a user without a password fails the refresh, which still closes its connection
        directory.add("dn: uid=nopass,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
                "objectClass: posixAccount", "uid: nopass", "cn: nopass", "sn: nopass",
                "uidNumber: 10002", "gidNumber: 10001", "homeDirectory: /home/nopass");
        proxy.context.getBean(LdapInfoUpdater.class).run();
        Path log = Paths.get("target/ldap-access.log");
        // The directory may log a disconnect a little after the refresh returns, so this waits up
        // to about five seconds for the counts to match.
        for (int i = 0; i < 50 && count(log, " DISCONNECT ") < count(log, " CONNECT "); i++) {
            Thread.sleep(100);
        }
        assertThat(count(log, " DISCONNECT ")).isEqualTo(count(log, " CONNECT "));
    }

    private static long count(Path log, String event) throws IOException {
        // Reads the whole log on each call; the spaces around the event keep " CONNECT " from
        // matching inside "DISCONNECT", whose letters before it are "DIS", not a space.
        return Files.readAllLines(log).stream().filter(line -> line.contains(event)).count();
    }
}
