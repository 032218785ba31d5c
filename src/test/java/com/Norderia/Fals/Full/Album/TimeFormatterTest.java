package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The screens show "0:00" when nothing plays (getCurrentPosition -1) and format ms from the player. */
public class TimeFormatterTest {
    @Test
    public void formatsMinutesHoursAndNoTrack() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
