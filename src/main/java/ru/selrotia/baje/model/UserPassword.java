/*
 * Immutable pair of user name and password that BajeContext builds from a request and
 * AuthGateLdap.allow checks; the constructor stores nulls as given.
 */
package ru.selrotia.baje.model;

/**
 * Credentials the caller sent, from the Basic header or the user and password parameters.
 */
public class UserPassword {

    private final String user;
    private final String password;

    public UserPassword(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
