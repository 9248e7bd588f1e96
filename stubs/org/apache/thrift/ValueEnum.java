/*
 * Stand-in for the Thrift runtime's ValueEnum, which no served libthrift holds: an enum that is
 * sent on the wire as its integer value.
 */
package org.apache.thrift;

public interface ValueEnum {
    int getValue();
}
