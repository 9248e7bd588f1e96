/*
 * Defines three access levels for an activity (READ 0, CONTROL 1, PRIVATE 2) as shared
 * integer-valued instances implementing Thrift's TEnum. The static lookups map an integer or a
 * name back to the matching constant.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class ActivityAccessLevel implements TEnum, Serializable {
    public static final ActivityAccessLevel READ = new ActivityAccessLevel(0);
    public static final ActivityAccessLevel CONTROL = new ActivityAccessLevel(1);
    public static final ActivityAccessLevel PRIVATE = new ActivityAccessLevel(2);
    private final int value;

    private ActivityAccessLevel(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Any integer outside 0 to 2 returns null instead of throwing.
     */
    public static ActivityAccessLevel findByValue(int value) {
        switch (value) {
            case 0:
                return READ;
            case 1:
                return CONTROL;
            case 2:
                return PRIVATE;
            default:
                return null;
        }
    }

    /**
     * Matching is case-sensitive, so "read" returns null, and a null name also returns null
     * without throwing.
     */
    public static ActivityAccessLevel findByName(String name) {
        if ("READ".equals(name)) {
            return READ;
        }
        if ("CONTROL".equals(name)) {
            return CONTROL;
        }
        if ("PRIVATE".equals(name)) {
            return PRIVATE;
        }
        return null;
    }
}
