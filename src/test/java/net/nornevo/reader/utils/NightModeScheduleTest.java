/*
 * Checks that NightModeUtils.updateNightModeBySchedule sets the theme mode from the start and end
 * hours stored in AppSettings. Each case uses themeModeForWindow to write a window relative to the
 * current hour and then reads back the resulting mode. The mode is 1 when the current hour lies in
 * the window, counting both end hours, and 0 otherwise. With the schedule switched off, the stored
 * mode is left as it was.
 */
package net.nornevo.reader.utils;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NightModeScheduleTest {

    /**
     * Builds today at the given hour and minute zero, formatted by DateTime.toString as ISO 8601.
     */
    private static String at(int hour) {
        return new DateTime().withHourOfDay(hour).withMinuteOfHour(0).toString();
    }

    private static int themeModeForWindow(int startHour, int endHour) {
        AppSettings settings = AppSettings.getInstance();
        settings.setThemeTimeStart(at(startHour));
        settings.setThemeTimeEnd(at(endHour));
        NightModeUtils.updateNightModeBySchedule();
        return settings.getThemeMode();
    }

    @Test
    public void nightModeFollowsTheHourWindowWithBothEndsIncluded() {
        AppSettings.getInstance().setNightMode(true);
        int hour = new DateTime().getHourOfDay();
        // For example, at hour 10 the windows 10–11, 9–10 and 9–11 give 1, and 11–12 gives 0. The
        // window 12–9, which crosses midnight and skips 10 and 11, also gives 0, while 10–10 gives
        // 1.
        assertEquals(1, themeModeForWindow(hour, (hour + 1) % 24));
        assertEquals(1, themeModeForWindow((hour + 23) % 24, hour));
        assertEquals(1, themeModeForWindow((hour + 23) % 24, (hour + 1) % 24));
        assertEquals(0, themeModeForWindow((hour + 1) % 24, (hour + 2) % 24));
        assertEquals(0, themeModeForWindow((hour + 2) % 24, (hour + 23) % 24));
        assertEquals(1, themeModeForWindow(hour, hour));
    }

    @Test
    public void scheduleLeavesTheThemeAloneWhenSwitchedOff() {
        AppSettings settings = AppSettings.getInstance();
        settings.setNightMode(false);
        // The mode is set to 1 first because the window below does not cover the current hour and
        // would give 0 with the schedule on, so a result of 1 shows the schedule changed nothing.
        settings.setThemeMode(1);
        int hour = new DateTime().getHourOfDay();
        assertEquals(1, themeModeForWindow((hour + 1) % 24, (hour + 2) % 24));
    }
}
