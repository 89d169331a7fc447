/*
 * Resolves a user's groups from a fixed group-to-users map. The constructor inverts that map once
 * into a user-to-groups map, and later lookups only read it.
 */
package ru.selrotia.baje.accesschecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selrotia.baje.config.MainConfig;

public class AccessCheckerFromFile extends AccessChecker {
    private final HashMap<String, List<String>> userGroupsMap;

    public AccessCheckerFromFile(MainConfig config) {
        this(config.writeAccessMap(), config.readAccessMap(), config.dbAccessManipulationAccessMap(), config.getGroupsMap());
    }

    public AccessCheckerFromFile(Map<String, List<String>> writeAccessMap,
                                 Map<String, List<String>> readAccessMap,
                                 Map<String, List<String>> dbModAccessMap,
                                 Map<String, List<String>> groupsMap) {
        this.writeAccessMap = writeAccessMap;
        this.readAccessMap = readAccessMap;
        this.dbModAccessMap = dbModAccessMap;
        userGroupsMap = new HashMap<>();
        // Inversion example: {g1:[u1,u2], g2:[u1]} gives u1:[g1,g2] and u2:[g1], with each user's
        // group order following the map's iteration order.
        groupsMap.entrySet().stream().forEach(x -> {
            String group = x.getKey();
            List<String> users = x.getValue();
            for (String user : users) {
                // The put stores the new list on a user's first group, and later groups append to
                // that same list.
                List<String> groupsForCurrentUser = userGroupsMap.getOrDefault(user, new ArrayList<>());
                groupsForCurrentUser.add(group);
                userGroupsMap.put(user, groupsForCurrentUser);
            }
        });

    }

    @Override
    public List<String> groupsForUser(String user) {
        // A user in no group gets an empty list, so every access check returns false.
        return userGroupsMap.getOrDefault(user, new ArrayList<>());
    }
}
