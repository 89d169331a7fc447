/*
 * Picks a host at random, weighted by config values. The constructor lays the hosts end to end on
 * the number line, giving each a slice as wide as its weight; getHost scales a uniform random
 * number by the total and looks up whose slice it falls in.
 */
package ru.selrotia.baje.nodeselector;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSelector {
    private final static Logger logger = LoggerFactory.getLogger(NodeSelector.class);
    private final static Random r = new Random();
    private final double maxValue;

    RangeMap<Double, String> selectorMap = TreeRangeMap.create();

    public NodeSelector(Config clickHouseHosts) throws Exception {
        double left = 0, right = 0;
        String host = null;

        // each host gets a slice of [0, total weight] proportional to its weight
        for (Map.Entry<String, ConfigValue> h : clickHouseHosts.entrySet()) {

            // Config keys are paths, and removing double quotes turns a quoted key back into the
            // plain host text.
            host = h.getKey().replaceAll("\"", "");

            Object o = h.getValue().unwrapped();
            double value;
            if (o instanceof Integer) value = (Integer) o;
            else if (o instanceof Double) value = (double) o;
            else throw new Exception("Bad type of argument in balancer config!");


            right = right + value;
            selectorMap.put(Range.openClosed(left, right), host);
            left = right;
        }
        maxValue = right;
        // Any value above the total maps to the last host read.
        selectorMap.put(Range.greaterThan(left), host);
        logger.info(selectorMap.toString());
    }

    public String getHost() {
        // nextDouble is in [0, 1). With weights a=1 and b=3 the ranges are (0,1]→a and (1,4]→b; a
        // draw of 0.5 gives 2.0, which selects b.
        return selectorMap.get(maxValue * r.nextDouble());
    }
}
