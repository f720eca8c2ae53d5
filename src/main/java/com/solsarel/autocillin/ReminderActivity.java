/*
 * Shows the stored expiry reminders in a list backed by a local list. onResume refills that list
 * from StoreManager each time the screen comes forward, so reminders added in ReminderFormActivity
 * appear on return. Deleting a row cancels its alarm, removes the reminder from the store, saves
 * the store, then removes it from the adapter.
 */
package com.solsarel.autocillin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.ReminderAlarm;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.ReminderModel;

import java.util.ArrayList;

/**
 * Lists the stored expiry reminders; a row's delete image cancels its alarm and removes it, the
 * add action opens ReminderFormActivity.
 */
public class ReminderActivity extends AppCompatActivity {
    private ReminderAdapter reminderAdapter;
    /**
     * The adapter wraps this exact list object, so the list is refilled in place in onResume
     * rather than reassigned.
     */
    private ArrayList<ReminderModel> reminders = new ArrayList<>();
    private ListView listView;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    public class ReminderAdapter extends ArrayAdapter<ReminderModel> {
        public ReminderAdapter(Context context, ArrayList<ReminderModel> items) {
            // The layout resource is 0 because getView inflates its own row layout.
            super(context, 0, items);
        }

        public View getView(int position, View view, ViewGroup parent) {
            final ReminderModel reminder = getItem(position);
            // A recycled row is reused. Every text, visibility and click listener is set again
            // below, so no value from an earlier reminder stays on it.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.li_reminder, parent, false);
            }
            ((TextView) view.findViewById(R.id.li_reminder_type_text_view)).setText(reminder.getType());
            ((TextView) view.findViewById(R.id.li_reminder_expired_text_view)).setText("Berakhir " + CommonUtils.formatDisplayDate(reminder.getExpiredDate()));
            ((TextView) view.findViewById(R.id.li_reminder_remind_text_view)).setText("Diingatkan " + CommonUtils.formatDisplayDate(reminder.getRemind())
                    + " " + CommonUtils.formatDisplayTime(reminder.getRemind()));
            TextView noteTextView = view.findViewById(R.id.li_reminder_note_text_view);
            noteTextView.setText(reminder.getNote());
            // A null or empty note hides its view, so no blank line takes space in the row.
            noteTextView.setVisibility(TextUtils.isEmpty(reminder.getNote()) ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.li_reminder_delete_image_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alarm is cancelled first, then the reminder is removed from the store
                    // and the store is saved. remove(reminder) then drops it from the adapter's
                    // backing list and refreshes the rows.
                    ReminderAlarm.cancelAlarm(ReminderActivity.this, reminder);
                    // This finds the reminder because addAll copied the store's references, so the
                    // same object is in both lists.
                    StoreManager.getManager().getReminders().remove(reminder);
                    StoreManager.getManager().save(ReminderActivity.this);
                    remove(reminder);
                }
            });
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        this.toolbarTitle.setText(getString(R.string.sidebar_reminder));
        this.listView = findViewById(R.id.reminder_list_view);
        // The adapter is created once, with the list still empty; onResume fills it.
        this.reminderAdapter = new ReminderAdapter(this, this.reminders);
        this.listView.setAdapter(this.reminderAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refilled from the store each time, as a reminder may have been added or the store reloaded.
        this.reminders.clear();
        // Copies references to the store's reminders, not the reminders themselves.
        this.reminders.addAll(StoreManager.getManager().getReminders());
        this.reminderAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reminder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_reminder_add) {
            // The add action opens the form and consumes the click; the up arrow falls through to
            // the superclass after finishing.
            startActivity(new Intent(this, ReminderFormActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
