/*
 * Takes the permission maps from the config and reads user groups from an injected concurrent map
 * that this class only queries, never fills.
 */
package ru.selrotia.baje.accesschecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

import ru.selrotia.baje.config.MainConfig;

public class AccessCheckerLdap extends AccessChecker {
    /**
     * Spring sets this by field injection after the constructor runs, not inside it.
     */
    @Autowired
    ConcurrentHashMap<String, List<String>> userGroupsMap;

    public AccessCheckerLdap(MainConfig config) {
        writeAccessMap = config.writeAccessMap();
        readAccessMap = config.readAccessMap();
        dbModAccessMap = config.dbAccessManipulationAccessMap();
    }


    @Override
    public List<String> groupsForUser(String user) {

        return userGroupsMap.getOrDefault(user, new ArrayList<>());
    }
}
