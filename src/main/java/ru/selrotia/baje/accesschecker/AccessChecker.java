/*
 * Decides whether a user may read, write, or create and drop a given database. It looks up the
 * user's groups and tests whether any group's list for that kind of access names the database.
 * Subclasses supply only the user-to-groups lookup, and their constructors fill the three
 * permission maps. All three checks share that lookup and differ only in which map they consult.
 */
package ru.selrotia.baje.accesschecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapException;

public abstract class AccessChecker {
    /**
     * Each map goes from group name to the databases that group may use; a subclass must set all
     * three before any check runs.
     */
    Map<String, List<String>> writeAccessMap;
    Map<String, List<String>> readAccessMap;
    Map<String, List<String>> dbModAccessMap;

    /**
     * @param database database for read request
     * @param user     name of user
     * @return true if user can read database
     * @throws LdapException
     */
    public boolean checkReadAccess(String database, String user) throws LdapException {

        List<String> groupsForUser = groupsForUser(user);

        for (String group : groupsForUser) {
            // A group absent from the map grants nothing, and the empty default list is never
            // stored.
            if (readAccessMap.getOrDefault(group, new ArrayList<>()).contains(database)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param database database to create or drop
     * @param user     name of user
     * @return true if user can create or drop database
     * @throws LdapException
     */
    public boolean checkDatabaseManipulationAccess(String database, String user) throws LdapException {
        List<String> groupsForUser = groupsForUser(user);

        for (String group : groupsForUser) {
            if (dbModAccessMap.getOrDefault(group, new ArrayList<>()).contains(database)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param database database for write request
     * @param user     name of user
     * @return true if user can write to database
     */
    public boolean checkModifyAccess(String database, String user) throws LdapException {
        List<String> groupsForUser = groupsForUser(user);

        for (String group : groupsForUser) {
            if (writeAccessMap.getOrDefault(group, new ArrayList<>()).contains(database)) {
                return true;
            }
        }
        return false;
    }

    abstract List<String> groupsForUser(String user) throws LdapException;
}
