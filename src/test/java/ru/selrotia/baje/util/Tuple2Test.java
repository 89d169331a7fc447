/*
 * Checks that Tuple2 orders by first element, then second, and that equal tuples compare as equal,
 * so a TreeSet drops the duplicate ("a", "x").
 */
package ru.selrotia.baje.util;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;

public class Tuple2Test {

    @Test
    public void sortedSetKeepsDistinctTuplesInOrder() {
        TreeSet<Tuple2<String, String>> set = new TreeSet<>(Arrays.asList(
                new Tuple2<>("b", "x"), new Tuple2<>("a", "y"), new Tuple2<>("a", "x"), new Tuple2<>("a", "x")));

        assertThat(set).containsExactly(new Tuple2<>("a", "x"), new Tuple2<>("a", "y"), new Tuple2<>("b", "x"));
    }
}
