/*
 * Wires the access layer: both the authentication gate and the access checker are chosen by the
 * access_type setting, either config or ldap. Any other value throws BadAccessTypeConfiguration
 * and fails context creation. Two concurrent maps, user to hash and user to groups, are created as
 * single beans and passed to LdapInfoUpdater. AuthGateLdap autowires the same hash map instance
 * that the updater receives.
 */
package ru.selrotia.baje.config;

import com.typesafe.config.Config;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.selrotia.baje.accesschecker.AccessChecker;
import ru.selrotia.baje.accesschecker.AccessCheckerFromFile;
import ru.selrotia.baje.accesschecker.AccessCheckerLdap;
import ru.selrotia.baje.analyser.Analyser;
import ru.selrotia.baje.auth.AuthGate;
import ru.selrotia.baje.auth.AuthGateFromFile;
import ru.selrotia.baje.auth.AuthGateLdap;
import ru.selrotia.baje.auth.BadAccessTypeConfiguration;
import ru.selrotia.baje.ldap.LdapInfoUpdater;

@Configuration
public class AccessConfiguration {

  @Bean
  public Analyser analyser(MainConfig config, AccessChecker accessChecker) {
    // The analyser gets the configured default database and whichever access checker was selected.
    return new Analyser(config.defaultDataBase(), accessChecker);
  }

  @Bean
  public AuthGate authGate(Config accessConfig)
      throws BadAccessTypeConfiguration
  {
    // These two values must match the ones tested in accessChecker below, so that gate and checker
    // use the same backend.
    if(accessConfig.getString("access_type").equals("config")) {
      return new AuthGateFromFile( accessConfig.getConfig("pass") );
    }
    if(accessConfig.getString("access_type").equals("ldap")) {
      return new AuthGateLdap(accessConfig.getConfig("ldap"));
    }
    throw new BadAccessTypeConfiguration(accessConfig.getString("access_type"));
  }

  @Bean
  public AccessChecker accessChecker(MainConfig config)
      throws BadAccessTypeConfiguration
  {
    if(config.accessConfig().getString("access_type").equals("config")) {
      return new AccessCheckerFromFile(config);
    }
    if(config.accessConfig().getString("access_type").equals("ldap")) {
      return new AccessCheckerLdap(config);
    }
    throw new BadAccessTypeConfiguration( config.accessConfig().getString("access_type") );
  }

  @Bean
  ConcurrentHashMap<String, String> userHashPassMap() {
    return new ConcurrentHashMap<>();
  }
  @Bean
  ConcurrentHashMap<String, List<String>> userGroupsMap() {
    return new ConcurrentHashMap<>();
  }

  @Bean LdapInfoUpdater ldapInfoUpdater(
      MainConfig config,
      ConcurrentHashMap<String, String> userHashPassMap,
      ConcurrentHashMap<String, List<String>> userGroupsMap)
      throws LdapException

  {
    return  new LdapInfoUpdater(config, userHashPassMap, userGroupsMap);
  }

}
