/*
 * Collects a reminder's type, expiry date, reminder date and time, and note, then saves it to the
 * shared store and schedules its alarm. The two date fields are not typed into: tapping one opens
 * pickers that fill its Date field, show formatted text and clear any earlier error. save() runs
 * from both the form button and the toolbar submit item. It validates first, and it stores,
 * schedules and closes only when the form is complete.
 */
package com.solsarel.autocillin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.ReminderAlarm;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.ReminderModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Adds an expiry reminder: type, expiry date, the date and time to be reminded, and a note. Saving
 * stores it and sets its alarm, then returns to the list.
 */
public class ReminderFormActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;

    private EditText typeEditText;
    private EditText expiredDateEditText;
    private EditText remindEditText;
    private EditText noteEditText;

    /**
     * These hold the chosen values and stay null until a picker sets them. save() refuses to store
     * while either is null, and each picker reopens at the value last chosen.
     */
    private Date expiredDate;
    private Date remind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_form);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Tambah Pengingat");

        typeEditText = findViewById(R.id.reminder_form_type_edit_text);
        expiredDateEditText = findViewById(R.id.reminder_form_expired_date_edit_text);
        remindEditText = findViewById(R.id.reminder_form_remind_edit_text);
        noteEditText = findViewById(R.id.reminder_form_note_edit_text);

        expiredDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at today, or at the expiry already chosen.
                Calendar calendar = Calendar.getInstance();
                if (expiredDate != null) {
                    calendar.setTime(expiredDate);
                }
                new DatePickerDialog(ReminderFormActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based like GregorianCalendar's, so month
                        // passes straight through. No time is given, so the expiry is local
                        // midnight of that day.
                        expiredDate = new GregorianCalendar(year, month, day).getTime();
                        expiredDateEditText.setText(CommonUtils.formatDisplayDate(expiredDate));
                        expiredDateEditText.setError(null);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The remind field takes a date, then a time of that day.
        remindEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                if (remind != null) {
                    calendar.setTime(remind);
                }
                new DatePickerDialog(ReminderFormActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                        // The time picker opens only once a date is set, and cancelling it leaves
                        // remind as it was. Its hour and minute start from the previous reminder
                        // or the current time, on a 24-hour clock.
                        new TimePickerDialog(ReminderFormActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Example: picking day 5 of month index 2 and then 14:30 gives
                                // that day at 14:30 local time, with seconds at zero.
                                remind = new GregorianCalendar(year, month, day, hourOfDay, minute).getTime();
                                remindEditText.setText(CommonUtils.formatDisplayDate(remind) + " " + CommonUtils.formatDisplayTime(remind));
                                remindEditText.setError(null);
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.reminder_form_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reminder_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the form without saving anything.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_reminder_form_submit) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String type = typeEditText.getText().toString().trim();
        View focusView = null;
        // All three checks run, so every empty field gets its error. They go bottom to top, so the
        // last assignment wins and focus lands on the topmost missing field. For example, with
        // type and remind both empty, focus goes to type.
        if (remind == null) {
            remindEditText.setError("Waktu pengingat harus diisi");
            focusView = remindEditText;
        }
        if (expiredDate == null) {
            expiredDateEditText.setError("Tanggal berakhir harus diisi");
            focusView = expiredDateEditText;
        }
        if (type.equals("")) {
            typeEditText.setError("Jenis harus diisi");
            focusView = typeEditText;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // A unique id above every stored one keeps this reminder's alarm and notice apart.
        int uniqueId = 1;
        // Example: stored ids 3 and 7 give 8. With no stored reminders the id stays 1.
        for (ReminderModel stored : StoreManager.getManager().getReminders()) {
            uniqueId = Math.max(uniqueId, stored.getUniqueId() + 1);
        }
        ReminderModel reminder = new ReminderModel();
        reminder.setUniqueId(uniqueId);
        reminder.setType(type);
        reminder.setExpiredDate(expiredDate);
        reminder.setRemind(remind);
        reminder.setNote(noteEditText.getText().toString().trim());
        // The reminder is added to the store's shared list and persisted before its alarm is set.
        // finish() then returns to the screen below.
        StoreManager.getManager().getReminders().add(reminder);
        StoreManager.getManager().save(this);
        ReminderAlarm.setAlarm(this, reminder);
        finish();
    }
}
