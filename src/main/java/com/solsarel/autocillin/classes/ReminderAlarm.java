/*
 * Schedules and cancels one expiry notification per reminder. setAlarm builds the finished
 * Notification up front and packs it, with the reminder's unique id, into a broadcast Intent for
 * ReminderAlarmReceiver. It then registers an exact wake-up alarm at the reminder's remind time.
 * cancelAlarm rebuilds a matching broadcast PendingIntent to remove that alarm. Both methods use
 * reminder.getUniqueId() as the request code, and that shared code is what lets cancelAlarm find
 * the alarm setAlarm created.
 */
package com.solsarel.autocillin.classes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.solsarel.autocillin.MainActivity;
import com.solsarel.autocillin.R;
import com.solsarel.autocillin.models.ReminderModel;
import com.solsarel.autocillin.receivers.ReminderAlarmReceiver;
import com.google.gson.Gson;

import java.util.Calendar;

public class ReminderAlarm {

    public static void setAlarm(Context context, ReminderModel reminder) {

        // The text, including the formatted expiry date, is fixed when the alarm is set, not when
        // it fires.
        String message = "Masa berlaku "+reminder.getType()+" akan segera berakhir pada tanggal "+ CommonUtils.formatDisplayDate(reminder.getExpiredDate())+". Segera perpanjang "+reminder.getType()+" Anda.";
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Gson gson = StoreManager.getManager().getGson();
        Intent resultIntent = new Intent(context, MainActivity.class);
        // MainActivity gets the reminder as JSON in the "reminder" extra, written by the shared
        // StoreManager Gson so the date format matches what the app reads elsewhere.
        resultIntent.putExtra("reminder", gson.toJson(reminder));

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setContentTitle(context.getString(R.string.app_name));

        mBuilder.setContentText(message);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(true);

        mBuilder.setSound(notificationSound);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // Each reminder's tap has its own request code, so its extras are not those of another.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                reminder.getUniqueId(),
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        mBuilder.setContentIntent(pendingIntent);
        // This later call replaces the launcher icon set above as the small icon.
        mBuilder.setSmallIcon(R.drawable.notification_white);
        mBuilder.setColor(context.getResources().getColor(R.color.yellow));
        Notification notification = mBuilder.build();

        Intent notificationIntent = new Intent(context, ReminderAlarmReceiver.class);
        notificationIntent.putExtra(ReminderAlarmReceiver.NOTIFICATION_ID, reminder.getUniqueId());
        // The built Notification itself travels in the broadcast, keyed beside the id, so nothing
        // has to be rebuilt when the alarm fires.
        notificationIntent.putExtra(ReminderAlarmReceiver.NOTIFICATION, notification);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, reminder.getUniqueId(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // The alarm fires at the reminder's remind date and time.
        Calendar calendar = Calendar.getInstance();
        // The Calendar only converts the remind Date into epoch milliseconds for AlarmManager.
        calendar.setTime(reminder.getRemind());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock time and wakes the device.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);

    }

    public static void cancelAlarm(Context context, ReminderModel reminder) {
        Intent notificationIntent = new Intent(context, ReminderAlarmReceiver.class);
        // No extras are set here: PendingIntent matching ignores extras, so the same receiver
        // component and request code are enough to match the one setAlarm registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.getUniqueId(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Also cancels the PendingIntent token itself, so a later getBroadcast with this request
        // code creates a fresh one.
        pendingIntent.cancel();
    }
}
