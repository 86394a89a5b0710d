/*
 * Exercises the default uncaught-exception handler, which must be a CrashHandler. The first crash
 * schedules an RTC_WAKEUP alarm whose pending intent starts MainActivity, and then kills the
 * process. A second crash right after it kills the process without scheduling another restart.
 */
package com.zenvonix.crash;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.zenvonix.AppTest;
import com.zenvonix.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartCrashTest extends AppTest {

    /** A crash restarts MainActivity by an alarm, but not again within 10 s. */
    @Test
    public void crashRestartsMainOnceInTenSeconds() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        // getNextScheduledAlarm also takes the alarm off the shadow's schedule, which is why the
        // later peek can expect an empty schedule.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The restarted app crashes again at once: it only dies.
        ShadowProcess.clearKilledProcesses();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        // The first alarm has already been removed, so any alarm seen here would be a second
        // restart, and the handler must not schedule one this soon.
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
