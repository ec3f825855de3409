/*
 * Names five kinds of break as plain enum constants with no further behaviour.
 */
package com.gemius.sdk.stream.internal;

public enum BreakType {
    LIVE, UNKNOWN, PRE, MID, POST
}
