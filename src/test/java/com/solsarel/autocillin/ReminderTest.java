/*
 * Drives the reminder screens as a user does. From the home screen it opens the reminder list,
 * adds two reminders through the form's date and time dialogs, then checks the list rows and the
 * alarm scheduled for each. It also checks the notification and dialog each alarm leads to, and
 * that deleting a row cancels only its alarm and drops it from the store. addReminder both fills
 * the form and computes the trigger time the alarms are compared against. A second test submits an
 * empty form and expects field errors instead of a save.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.receivers.ReminderAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ReminderTest extends ServerTestCase {

    /** Fills the form and saves; gives the remind time that was picked. */
    private static long addReminder(ReminderFormActivity form, String type, int expiresInDays, int remindInDays, int hour, String note) {
        // Fills the type, then picks the expiry day and the remind day through the dialogs their
        // fields open. The time dialog follows the remind date, and the minute is always 15.
        type(form, R.id.reminder_form_type_edit_text, type);
        form.findViewById(R.id.reminder_form_expired_date_edit_text).performClick();
        pickDate(expiresInDays);
        form.findViewById(R.id.reminder_form_remind_edit_text).performClick();
        pickDate(remindInDays);
        pickTime(hour, 15);
        type(form, R.id.reminder_form_note_edit_text, note);
        form.findViewById(R.id.reminder_form_save_button).performClick();
        // A finishing form means the save got past validation.
        assertTrue(form.isFinishing());
        // Rebuilds the picked moment in the default time zone. This GregorianCalendar constructor
        // leaves seconds and milliseconds at zero, so remindInDays 7 and hour 9 give today plus
        // seven days at 09:15:00.000, which can be compared exactly with an alarm's trigger.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, remindInDays);
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, 15).getTimeInMillis();
    }

    @Test
    public void remindersAddedFromTheHomeEachGiveTheirOwnNoticeAndDeleteCancelsOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.main_claim_button).getParent()).getChildAt(3).performClick();
        ActivityController<ReminderActivity> listController = Robolectric.buildActivity(ReminderActivity.class, started(main, ReminderActivity.class)).setup();
        ReminderActivity list = listController.get();
        menu(list, R.id.action_reminder_add);
        // Each add goes through the list's menu and the form that the menu starts; the second
        // reminder leaves its note empty.
        long simRemind = addReminder(next(list, ReminderFormActivity.class), "SIM", 30, 7, 9, "Perpanjang di Samsat");
        menu(list, R.id.action_reminder_add);
        long stnkRemind = addReminder(next(list, ReminderFormActivity.class), "STNK", 60, 14, 10, "");
        // Pauses and resumes the list screen before its rows are read; they should then hold both
        // reminders in the order added.
        listController.pause().resume();

        ListView listView = list.findViewById(R.id.reminder_list_view);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("SIM", text(row(listView, 0), R.id.li_reminder_type_text_view));
        assertEquals("Perpanjang di Samsat", text(row(listView, 0), R.id.li_reminder_note_text_view));
        assertEquals("STNK", text(row(listView, 1), R.id.li_reminder_type_text_view));

        AlarmManager alarmManager = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // Alarms are expected in the order the reminders were added, each at exactly its computed
        // remind time.
        assertEquals(simRemind, alarms.get(0).getTriggerAtMs());
        assertEquals(stnkRemind, alarms.get(1).getTriggerAtMs());

        // Fires each alarm without advancing the clock, by handing the intent saved in its
        // PendingIntent straight to a new receiver.
        for (ScheduledAlarm alarm : alarms) {
            new ReminderAlarmReceiver().onReceive(main, shadowOf(alarm.operation).getSavedIntent());
        }
        List<Notification> notices = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, notices.size());
        String[] types = {"SIM", "STNK"};
        // Notifications are read in firing order, so index i pairs with types[i].
        for (int i = 0; i < 2; i++) {
            Notification notice = notices.get(i);
            assertEquals("reminder", notice.getChannelId());
            assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Masa berlaku " + types[i] + " akan segera berakhir pada tanggal "));
            // Opening the home screen with the notification's tap intent should show a dialog
            // naming the same type.
            Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
            Robolectric.buildActivity(MainActivity.class, tapped).setup();
            assertTrue(awaitDialogMessage().startsWith("Masa berlaku " + types[i] + " berakhir pada tanggal "));
        }

        // Deleting row 0, the SIM reminder, must cancel its alarm alone and leave the STNK alarm
        // scheduled.
        listController.pause().resume();
        row(listView, 0).findViewById(R.id.li_reminder_delete_image_view).performClick();
        alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(stnkRemind, alarms.get(0).getTriggerAtMs());
        // The store is checked after calling load on it, so the deletion has to hold after that
        // reload and not only in the list.
        StoreManager.getManager().load(main);
        assertEquals(1, StoreManager.getManager().getReminders().size());
        assertEquals("STNK", StoreManager.getManager().getReminders().get(0).getType());
    }

    @Test
    public void formRefusesEmptyFields() {
        // Submitting through the menu with every field empty must set an error on type, expiry
        // date and remind time, keep the form open and store nothing; no error is checked on the
        // note. The store starts empty because the base class resets its singleton before each
        // test.
        ReminderFormActivity form = Robolectric.buildActivity(ReminderFormActivity.class).setup().get();
        menu(form, R.id.action_reminder_form_submit);
        assertEquals("Jenis harus diisi", ((EditText) form.findViewById(R.id.reminder_form_type_edit_text)).getError().toString());
        assertEquals("Tanggal berakhir harus diisi", ((EditText) form.findViewById(R.id.reminder_form_expired_date_edit_text)).getError().toString());
        assertEquals("Waktu pengingat harus diisi", ((EditText) form.findViewById(R.id.reminder_form_remind_edit_text)).getError().toString());
        assertFalse(form.isFinishing());
        assertTrue(StoreManager.getManager().getReminders().isEmpty());
    }
}
