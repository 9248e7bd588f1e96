/*
 * Tests two enums' lookups by numeric value and by name. Each test expects value i to give the
 * i-th constant in declaration order, getValue to round-trip through findByValue, and exact-case
 * names to resolve. An out-of-range value, a lower-case name or null is expected to give null
 * rather than throw.
 */
package com.amazon.whisperlink.service.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WireEnumsTest {

    @Test
    public void activityAccessLevelMapsValuesAndNames() {
        ActivityAccessLevel[] levels = {ActivityAccessLevel.READ, ActivityAccessLevel.CONTROL, ActivityAccessLevel.PRIVATE};
        String[] names = {"READ", "CONTROL", "PRIVATE"};
        for (int i = 0; i < levels.length; i++) {
            // Together these two checks require each value to equal its index and getValue to
            // agree with it.
            assertSame(levels[i], ActivityAccessLevel.findByValue(i));
            assertSame(levels[i], ActivityAccessLevel.findByValue(levels[i].getValue()));
            assertSame(levels[i], ActivityAccessLevel.findByName(names[i]));
        }
        // 3 is one past the last of the three levels.
        assertNull(ActivityAccessLevel.findByValue(3));
        // Name lookup is expected to be case-sensitive.
        assertNull(ActivityAccessLevel.findByName("read"));
        assertNull(ActivityAccessLevel.findByName(null));
    }

    @Test
    public void accessLevelChangeCodeMapsValuesAndNames() {
        AccessLevelChangeCode[] codes = {AccessLevelChangeCode.SUCCESS,
                AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT, AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY};
        String[] names = {"SUCCESS", "FAILURE_ACTIVITY_NOT_PRESENT", "FAILURE_NO_PERMISSION_TO_MODIFY"};
        for (int i = 0; i < codes.length; i++) {
            assertSame(codes[i], AccessLevelChangeCode.findByValue(i));
            assertSame(codes[i], AccessLevelChangeCode.findByValue(codes[i].getValue()));
            assertSame(codes[i], AccessLevelChangeCode.findByName(names[i]));
        }
        // -1 probes below the range, where the first test probes above it.
        assertNull(AccessLevelChangeCode.findByValue(-1));
        assertNull(AccessLevelChangeCode.findByName("success"));
        assertNull(AccessLevelChangeCode.findByName(null));
    }
}
