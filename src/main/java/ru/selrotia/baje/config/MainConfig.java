/*
 * Exposes sections of one configuration tree, loaded once when the class initialises, as Spring
 * beans and static helpers. Static accessors such as serverConfig serve code outside the
 * container, for example the thread pool setup. The read, write and db_manipulation sections each
 * become a name-to-list map. getGroupsMap does the same for groups but is not a bean.
 */
package ru.selrotia.baje.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MainConfig {

  /**
   * ConfigFactory.load reads the application's default config files, and a missing section makes
   * the getters below throw.
   */
  private static final Config ROOT_CONFIG = ConfigFactory.load();

  public static Config serverConfig() {
    return ROOT_CONFIG.getConfig("server");
  }

  public static Config clickHouseCredentials() {
    return ROOT_CONFIG.getConfig("clickhouse").getConfig("credentials");
  }

  @Bean
  public static Config clickHouseHosts() {
    return ROOT_CONFIG.getConfig("clickhouse").getConfig("hosts");
  }

  @Bean
  public Config accessConfig() {
    return ROOT_CONFIG.getConfig("access");
  }

  @Bean public Config config() { return ROOT_CONFIG; }

  @Bean @Qualifier("netty")
  public Config nettyConfig() {
    return serverConfig().getConfig("netty");
  }

  @Bean
  @Qualifier("read")
  public Map<String, List<String>> readAccessMap() {
    Map<String, List<String>> readAccessMap = new HashMap<>();
    accessConfig().getConfig("read").entrySet().stream()
        .forEach( k -> {
          // For example, read { analysts = [db1, db2] } yields analysts mapped to [db1, db2]. A
          // non-list value throws ClassCastException here, but element types are unchecked, so a
          // list of numbers fails only when an element is read as a string.
          readAccessMap.put(k.getKey(), (List<String>)k.getValue().unwrapped());
        });
    return readAccessMap;
  }

  @Bean
  @Qualifier("write")
  public Map<String, List<String>> writeAccessMap() {
    Map<String, List<String>> writeAccessMap = new HashMap<>();
    accessConfig().getConfig("write").entrySet().stream()
        .forEach( k -> {
          writeAccessMap.put(k.getKey(), (List<String>)k.getValue().unwrapped());
        });
    return writeAccessMap;
  }
  @Bean
  @Qualifier("db_manipulation")
  public Map<String, List<String>> dbAccessManipulationAccessMap() {
    Map<String, List<String>> dbManipulationAccessMap = new HashMap<>();
    accessConfig().getConfig("db_manipulation").entrySet().stream()
        .forEach( k -> {
          dbManipulationAccessMap.put(k.getKey(), (List<String>) k.getValue().unwrapped());
        });
    return dbManipulationAccessMap;
  }

  @Bean
  @Qualifier("default_database")
  public String defaultDataBase() {
    // Throws at startup if access.default_database is absent.
    return accessConfig().getString("default_database");
  }

  @Bean
  public String clickHouseCredentialsUser() {
    return clickHouseCredentials().getString("user");
  }

  @Bean
  public String clickHouseCredentialsPassword() {
    return clickHouseCredentials().getString("pass");
  }

  /**
   * Each call builds a new map from the groups section.
   */
  public Map<String, List<String>> getGroupsMap() {
    Map<String, List<String>> groupsMap = new HashMap<>();
    accessConfig().getConfig("groups").entrySet().stream()
        .forEach( k -> {
          groupsMap.put(k.getKey(), (List<String>)k.getValue().unwrapped());
        });
    return groupsMap;
  }
}
