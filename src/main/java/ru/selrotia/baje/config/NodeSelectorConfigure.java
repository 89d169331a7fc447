/*
 * Registers the NodeSelector bean, built from the clickhouse.hosts config section; any constructor
 * exception aborts context startup.
 */
package ru.selrotia.baje.config;

import com.typesafe.config.Config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.selrotia.baje.nodeselector.NodeSelector;

@Configuration
public class NodeSelectorConfigure {

  @Bean
  public NodeSelector nodeSelector(Config clickHouseHosts)
      throws Exception {
    return new NodeSelector(clickHouseHosts);
  }

}
