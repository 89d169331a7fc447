/*
 * Raised with the unrecognised access_type value as its message.
 */
package ru.selrotia.baje.auth;

public class BadAccessTypeConfiguration extends Throwable {
  public BadAccessTypeConfiguration(String access_type) {
    super(access_type);
  }
}
