/*
 * Checks passwords against a table copied once from config in the constructor; allow compares the
 * supplied password with the stored one.
 */
package ru.selrotia.baje.auth;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;

import ru.selrotia.baje.model.UserPassword;

public class AuthGateFromFile implements AuthGate {

  private final Map<String,String> passMap;

  public AuthGateFromFile(Config passConfig) {
    this.passMap =  new HashMap<>();
    passConfig.entrySet().stream()
        .forEach( x->  {
          // Values become strings, so a numeric password such as 123 matches the string "123".
          passMap.put(x.getKey(), String.valueOf(x.getValue().unwrapped()));
        });
  }

  @Override
  public boolean allow(UserPassword user) {
    // An unknown user maps to null, and equals(null) never matches.
    return user.getPassword()
        .equals( passMap.getOrDefault(user.getUser(), null));
  }
}
