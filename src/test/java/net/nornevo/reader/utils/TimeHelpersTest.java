/*
 * Checks three groups of time helpers. The AppUtils helpers return midnight of a DateTime's day,
 * the next midnight, and midnight a given number of days back. reformatDate moves a GMT+8 server
 * date into the device zone, and TimeAgo.format gives relative texts measured from the server
 * clock.
 */
package net.nornevo.reader.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeHelpersTest {

    @Test
    public void historyRangeRunsFromMidnightDaysBackToNextMidnight() {
        // DateTime.equals compares the zone as well as the instant, so the helpers must return
        // their results in Shanghai time for these assertions to pass.
        DateTime now = new DateTime(2024, 3, 13, 15, 42, 7, 250, DateTimeZone.forID("Asia/Shanghai"));
        DateTime midnight = new DateTime(2024, 3, 13, 0, 0, DateTimeZone.forID("Asia/Shanghai"));
        assertEquals(midnight, AppUtils.getWeekStart(now));
        assertEquals(midnight.plusDays(1), AppUtils.getMondayOfWeek(now));
        assertEquals(midnight.minusDays(30), AppUtils.getWeekDayOffset(-30, now));
    }

    @Test
    public void serverDatesAreReadAsGmt8AndShownInTheDeviceZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // With UTC as the default zone, noon read as GMT+8 becomes 04:00, and an empty input
            // gives null. Restoring the zone in finally keeps the changed default from reaching
            // other tests.
            assertEquals("2024-03-13 04:00:00",
                    TimeUtils.reformatDate("2024-03-13 12:00:00", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
            assertEquals(null, TimeUtils.reformatDate("", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void relativeTimeTextsFollowTheElapsedTime() {
        DateTime now = TimeUtils.getServerTime();
        assertEquals("一会儿之前", TimeAgo.format(now.minusSeconds(30)));
        assertEquals("5分钟之前", TimeAgo.format(now.minusMinutes(5).minusSeconds(10)));
        assertEquals("3小时之前", TimeAgo.format(now.minusHours(3).minusMinutes(1)));
        assertEquals("2天之前", TimeAgo.format(now.minusDays(2).minusHours(1)));
        assertEquals("一周之前", TimeAgo.format(now.minusDays(10)));
        // A time three hours ahead gives the same text as three hours back.
        assertEquals("3小时之前", TimeAgo.format(now.plusHours(3).plusMinutes(1)));
        DateTime old = now.minusDays(40);
        // Forty days back is past every relative text, so the time is printed as hour, minute and
        // date.
        assertEquals(old.toString("HH:mm yyyy-MM-dd"), TimeAgo.format(old));
    }
}
