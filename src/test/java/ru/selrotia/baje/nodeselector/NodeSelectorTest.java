/*
 * Checks that NodeSelector reads a host-to-weight config, picks hosts at random in proportion to
 * their weights, and rejects a weight that is not a number.
 */
package ru.selrotia.baje.nodeselector;

import com.typesafe.config.ConfigFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.assertj.core.api.Assertions.within;

public class NodeSelectorTest {

    @Test
    public void hostsArePickedInProportionToTheirWeight() throws Exception {
        // Integer and decimal weights are both accepted, and weight 0 means the host is never
        // picked.
        NodeSelector selector = new NodeSelector(ConfigFactory.parseString(
                "\"a:8123\" = 0, \"b:8123\" = 1, \"c:8123\" = 3.0"));
        Map<String, Integer> picks = new HashMap<>();
        for (int i = 0; i < 20000; i++) {
            picks.merge(selector.getHost(), 1, Integer::sum);
        }

        assertThat(picks).doesNotContainKey("a:8123");
        // With weights 1 and 3, c should be chosen about three times as often as b; 20000 picks
        // let the sampled ratio settle within the 0.3 margin.
        assertThat(picks.get("c:8123") / (double) picks.get("b:8123")).isCloseTo(3.0, within(0.3));
    }

    @Test
    public void weightThatIsNotANumberThrows() {
        assertThat(catchThrowable(() -> new NodeSelector(ConfigFactory.parseString("\"a:8123\" = heavy"))))
                .hasMessage("Bad type of argument in balancer config!");
    }
}
