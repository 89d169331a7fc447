/*
 * Verifies passwords against crypt-style hashes held in a shared user-to-hash map, which Spring
 * injects into the field. allow strips the {crypt} prefix and takes the scheme and salt from the
 * stored hash. It then hashes the supplied password with them and compares the full strings.
 * Computed hashes are cached per salt and password, so repeated logins skip rehashing.
 */
package ru.selrotia.baje.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.typesafe.config.Config;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.Crypt;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selrotia.baje.model.UserPassword;
import ru.selrotia.baje.util.Tuple2;

public class AuthGateLdap implements AuthGate {

  private final Cache<Tuple2<String,String>, String> hashed;
  @Autowired
  ConcurrentHashMap<String,String> userHashPassMap;

  public AuthGateLdap(Config ldapConfig) {

    int ttl = ldapConfig.getInt("ttl_for_ldap_cache_sec");
     // An entry expires one second after the configured TTL, counted from its last access or
     // write, and at most 1000 entries are kept.
     hashed = CacheBuilder.newBuilder()
        .expireAfterAccess(ttl + 1, TimeUnit.SECONDS)
        .expireAfterWrite(ttl + 1, TimeUnit.SECONDS)
        .maximumSize(1000)
        .build();

  }

  @Override
  public boolean allow(UserPassword user) throws LdapException
  {
    // stored value has the form {crypt}$id$salt$hash

    String fromCache = userHashPassMap.get(user.getUser());
    if(fromCache == null){
      return  false;
    }
    fromCache = fromCache.replace("{crypt}","");

    // For "$a$b$c" the split gives "", "a", "b", "c", so the scheme is at index 1 and the salt at
    // index 2; any other part count is rejected.
    String[] hashParts = fromCache.split("\\$");
    if(hashParts.length != 4) return false;

    String schemeId = hashParts[1];
    String salt = hashParts[2];
    String cryptSalt =  String.format("$%s$%s",schemeId,salt);
    @Nullable String fromHashedCache = hashed.getIfPresent(new Tuple2<>(cryptSalt, user.getPassword()));
    String hashFromclient;
    if(fromHashedCache != null) {
      hashFromclient =  fromHashedCache;
    }
    else {
      hashFromclient = Crypt.crypt(user.getPassword(), cryptSalt);
      hashed.put(new Tuple2<>(cryptSalt, user.getPassword()), hashFromclient);
    }

    return fromCache.equals(hashFromclient);
  }
}
