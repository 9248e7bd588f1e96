/*
 * Defines three fixed result codes for a request to change an activity's access level, each a
 * shared instance holding the integer that Thrift's TEnum interface exposes through getValue.
 * findByValue turns an integer read off the wire into the matching instance, and findByName does
 * the same for a constant's name; both return null for unknown input.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class AccessLevelChangeCode implements TEnum, Serializable {
    public static final AccessLevelChangeCode SUCCESS = new AccessLevelChangeCode(0);
    public static final AccessLevelChangeCode FAILURE_ACTIVITY_NOT_PRESENT = new AccessLevelChangeCode(1);
    public static final AccessLevelChangeCode FAILURE_NO_PERMISSION_TO_MODIFY = new AccessLevelChangeCode(2);
    private final int value;

    private AccessLevelChangeCode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Maps an integer to its constant, e.g. 2 gives FAILURE_NO_PERMISSION_TO_MODIFY, while 3 or -1
     * falls to default and gives null, so callers must check the result.
     */
    public static AccessLevelChangeCode findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return FAILURE_ACTIVITY_NOT_PRESENT;
            case 2:
                return FAILURE_NO_PERMISSION_TO_MODIFY;
            default:
                return null;
        }
    }

    /**
     * Matching is exact and case-sensitive; a null name returns null rather than throwing, since
     * equals is called on the literal.
     */
    public static AccessLevelChangeCode findByName(String name) {
        if ("SUCCESS".equals(name)) {
            return SUCCESS;
        }
        if ("FAILURE_ACTIVITY_NOT_PRESENT".equals(name)) {
            return FAILURE_ACTIVITY_NOT_PRESENT;
        }
        if ("FAILURE_NO_PERMISSION_TO_MODIFY".equals(name)) {
            return FAILURE_NO_PERMISSION_TO_MODIFY;
        }
        return null;
    }
}
