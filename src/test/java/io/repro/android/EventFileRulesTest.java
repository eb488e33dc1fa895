package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.repro.android.util.EventChunkUtils;

/** The rules of the files the SDK keeps events in: their names, their timestamps and their compressed chunks. */
@RunWith(RobolectricTestRunner.class)
public class EventFileRulesTest {

    @Test
    public void aTimestampThatIsNotISO8601GivesNoFileName() {
        // A space in place of the "T" keeps the timestamp from parsing, and null comes back
        // instead of a name.
        assertNull(Utils.convertISO8601ToyyyyMMddHHmmssSSS("2026-12-01 09:00:10"));
    }

    @Test
    public void aUTCTimeWithoutMillisecondsKeepsItsSecondsAndItsZone() {
        // Without milliseconds the string comes back unchanged, its "Z" included.
        assertEquals("2026-12-01T09:00:10Z", EventChunkUtils.fixUTCTimeZoneInDateString("2026-12-01T09:00:10Z"));
    }

    @Test
    public void aChunkThatCannotBeWrittenWholeIsNotReportedAsSaved() throws Exception {
        // a device whose every write fails, as a full disk does
        assertFalse(Compressor.deflate("{\"events\": []}", new File("/dev/full")));
    }
}
