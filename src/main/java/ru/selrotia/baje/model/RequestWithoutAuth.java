/*
 * Checked Throwable for missing credentials; catch (Exception) does not catch it.
 */
package ru.selrotia.baje.model;

public class RequestWithoutAuth extends Throwable {
}
