package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solsarel.autocillin.classes.ReminderAlarm;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.ReminderModel;
import com.solsarel.autocillin.receivers.ReminderAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

public class ReminderAlarmTest extends ServerTestCase {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    private ReminderModel reminder(int uniqueId, Date expiredDate) {
        return StoreManager.getManager().getGson().fromJson("{\"uniqueId\":" + uniqueId + ",\"type\":\"SIM\",\"expiredDate\":\""
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expiredDate) + "\"}", ReminderModel.class);
    }

    @Test
    public void reminderFiresAtItsExpiryAndOpensTheHomeWithIt() throws Exception {
        Date expiry = new Date((System.currentTimeMillis() / 1000 + 7 * 24 * 3600) * 1000);
        ReminderAlarm.setAlarm(context, reminder(7, expiry));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(expiry.getTime(), alarm.getTriggerAtMs());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ReminderAlarmReceiver().onReceive(context, fired);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Masa berlaku SIM akan segera berakhir pada tanggal "));
        assertEquals("reminder", notification.getChannelId());

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        assertTrue(awaitDialogMessage().startsWith("Masa berlaku SIM berakhir pada tanggal "));
    }

    @Test
    public void cancellingRemovesTheAlarm() {
        ReminderModel reminder = reminder(8, new Date(System.currentTimeMillis() + 3600_000));
        ReminderAlarm.setAlarm(context, reminder);
        ReminderAlarm.cancelAlarm(context, reminder);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
