/*
 * Checks that AccessCheckerFromFile finds a user's groups from the group-to-members map and grants
 * a right when any of those groups holds it for the database asked about.
 */
package ru.selrotia.baje.accesschecker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;

public class AccessCheckerFromFileTest {

    @Test
    public void userGetsTheRightsOfEachGroupListingHim() throws Exception {
        Map<String, List<String>> groups = new HashMap<>();
        groups.put("readers", Arrays.asList("reader", "writer"));
        groups.put("writers", Collections.singletonList("writer"));
        // Judging by the assertions, the first three maps give per-group database lists for
        // modify, read and database manipulation in that order, and the last maps each group to
        // its members.
        AccessChecker checker = new AccessCheckerFromFile(
                Collections.singletonMap("writers", Collections.singletonList("default")),
                Collections.singletonMap("readers", Collections.singletonList("system")),
                Collections.singletonMap("writers", Collections.singletonList("sandbox")),
                groups);

        assertThat(checker.groupsForUser("writer")).containsExactlyInAnyOrder("readers", "writers");
        // A user absent from every member list gets an empty collection, not null.
        assertThat(checker.groupsForUser("nobody")).isEmpty();
        // writer reads system only through membership in readers, whose one read grant is system.
        assertThat(checker.checkReadAccess("system", "writer")).isTrue();
        assertThat(checker.checkModifyAccess("default", "writer")).isTrue();
        // reader belongs only to readers, which holds no modify grant.
        assertThat(checker.checkModifyAccess("default", "reader")).isFalse();
        assertThat(checker.checkDatabaseManipulationAccess("sandbox", "reader")).isFalse();
    }
}
