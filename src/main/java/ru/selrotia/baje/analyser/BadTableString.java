/*
 * Checked throwable carrying the table text that Table could not parse.
 */
package ru.selrotia.baje.analyser;

public class BadTableString extends Throwable {

    public BadTableString(String fromQuery) {
        super(fromQuery);
    }
}
