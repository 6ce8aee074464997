/*
 * Checks that Dates.parseAspNetJsonDateString adds the signed hhmm offset to the milliseconds in
 * "/Date(...)/" strings.
 */
package com.drasario.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatesTest {

    @Test
    public void serverDatesAddTheirSignedOffset() {
        // +0100 adds 3,600,000 ms, -0500 takes off 18,000,000, and no offset keeps the value.
        assertEquals(1479404569510L + 3600000L, Dates.parseAspNetJsonDateString("/Date(1479404569510+0100)/").getTime());
        assertEquals(1479404569510L - 5 * 3600000L, Dates.parseAspNetJsonDateString("/Date(1479404569510-0500)/").getTime());
        assertEquals(1479404569510L, Dates.parseAspNetJsonDateString("/Date(1479404569510)/").getTime());
    }
}
