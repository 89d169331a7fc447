/*
 * Checks AuthGateLdap.allow against a hand-filled user-to-hash map with no LDAP server: each
 * stored value is a crypt hash behind a {crypt} prefix, and the sent password must hash to it.
 */
package ru.selrotia.baje.auth;

import com.typesafe.config.ConfigFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.Crypt;
import org.junit.Test;

import ru.selrotia.baje.model.UserPassword;

import static org.assertj.core.api.Assertions.assertThat;

public class AuthGateLdapTest {

    @Test
    public void passwordIsCheckedAgainstTheStoredCryptHash() throws Exception {
        AuthGateLdap gate = new AuthGateLdap(ConfigFactory.parseString("ttl_for_ldap_cache_sec = 60"));
        // Replacing the map lets the test control its content; the parsed config only sets the
        // cache lifetime.
        gate.userHashPassMap = new ConcurrentHashMap<>();
        gate.userHashPassMap.put("ldapreader", "{crypt}" + Crypt.crypt("ldapreader-secret", "$6$somesalt"));
        // Stored text equal to the password is still refused, so allow hashes the password rather
        // than comparing plain text.
        gate.userHashPassMap.put("broken", "{crypt}ldapreader-secret");

        assertThat(gate.allow(new UserPassword("ldapreader", "ldapreader-secret"))).isTrue();
        assertThat(gate.allow(new UserPassword("ldapreader", "wrong"))).isFalse();
        assertThat(gate.allow(new UserPassword("unknown", "ldapreader-secret"))).isFalse();
        assertThat(gate.allow(new UserPassword("broken", "ldapreader-secret"))).isFalse();
    }
}
