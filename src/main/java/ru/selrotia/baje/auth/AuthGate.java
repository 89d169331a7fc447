/*
 * Contract for deciding whether a user and password pair may pass.
 */
package ru.selrotia.baje.auth;

import org.apache.directory.api.ldap.model.exception.LdapException;

import ru.selrotia.baje.model.UserPassword;

public interface AuthGate {

  boolean allow(UserPassword user)
      throws LdapException;

}
