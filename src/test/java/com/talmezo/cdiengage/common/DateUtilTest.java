/*
 * Pins down which text forms getDateFromString accepts. Forms without an offset are read in the
 * default time zone through local(), and forms with Z or an offset are fixed instants. Every other
 * text, including null and empty, gives null.
 */
package com.talmezo.cdiengage.common;

import org.junit.Test;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import static com.talmezo.cdiengage.common.DateUtil.getDateFromString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DateUtilTest {

    /**
     * Builds the expected Date for a local time in May 2024; millis * 1_000_000 turns milliseconds
     * into nanoseconds, so 250 becomes 250000000.
     */
    private static Date local(int day, int hour, int minute, int second, int millis) {
        return Date.from(LocalDateTime.of(2024, 5, day, hour, minute, second, millis * 1_000_000)
                .atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void readsTheFormatsTheDataCarries() {
        assertEquals(local(1, 0, 0, 0, 0), getDateFromString("2024-05-01"));
        assertEquals(local(1, 8, 30, 0, 0), getDateFromString("2024-05-01T08:30"));
        assertEquals(local(1, 8, 30, 15, 0), getDateFromString("2024-05-01T08:30:15"));
        // A fraction of .25 is a quarter second, so it matches .250.
        assertEquals(Date.from(Instant.parse("2024-05-01T08:30:15.250Z")), getDateFromString("2024-05-01T08:30:15.25Z"));
        assertEquals(Date.from(Instant.parse("2024-05-01T06:30:15Z")), getDateFromString("2024-05-01T08:30:15+02:00"));
        // An offset of -0200 is two hours behind UTC, so 08:30:15 becomes 10:30:15Z.
        assertEquals(Date.from(Instant.parse("2024-05-01T10:30:15Z")), getDateFromString("2024-05-01T08:30:15-0200"));
        assertEquals(Date.from(Instant.parse("2024-05-01T06:30:00Z")), getDateFromString("2024-05-01T08:30+02"));
        assertEquals(local(1, 8, 30, 15, 0), getDateFromString("20240501083015"));
        assertEquals(local(1, 8, 30, 15, 250), getDateFromString("20240501083015.25"));
        assertEquals(local(31, 0, 0, 0, 0), getDateFromString(" 20240531 "));
    }

    @Test
    public void anythingElseGivesNull() {
        // Covers missing leading zeros, a month of 13, February 30, an hour of 25, a space in
        // place of T, nine digits and a one-digit offset.
        for (String text : new String[]{null, "", "May 1, 2024", "2024-5-1", "2024-13-01", "20240230", "2024-05-01T25:00",
                "2024-05-01 08:30", "202405011", "2024-05-01T08:30:15+2"}) {
            assertNull(text, getDateFromString(text));
        }
    }
}
