package com.solsarel.autocillin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.StoreManager;

/**
 * The end of a claim: shows the ticket's number and verification code (extras "number" and
 * "verificationCode"), with which the claim can be tracked, and offers to track it or to rate the
 * service. Finishing, or going back, returns to the home screen rather than to the sent claim.
 */
public class AddClaimTicketSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_claim_ticket_success);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText("Klaim terkirim");

        ((TextView) findViewById(R.id.add_claim_ticket_number_text_view)).setText(getIntent().getStringExtra("number"));
        ((TextView) findViewById(R.id.add_claim_ticket_description_text_view)).setText("Kode verifikasi: " + getIntent().getStringExtra("verificationCode")
                + "\n\nSimpan nomor tiket dan kode verifikasi ini untuk melacak klaim Anda.");

        // Track: the account's claims; without an account, tracking by number and code.
        findViewById(R.id.add_claim_ticket_track_claim_button).setOnClickListener(v -> {
            if (StoreManager.getManager().getAccessToken().equals("")) {
                startActivity(new Intent(this, ClaimTrackingActivity.class));
                return;
            }
            startActivity(new Intent(this, ClaimHistoryActivity.class).putExtra("fromAddClaimSuccess", true));
        });
        // Rating: the application survey, answered for this ticket.
        findViewById(R.id.add_claim_ticket_rating_button).setOnClickListener(v -> startActivity(new Intent(this, SurveyQuestionActivity.class)
                .putExtra("ticketNumber", getIntent().getStringExtra("number")).putExtra("surveyType", "application")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_claim_ticket, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_claim_ticket_finish) {
            goHome();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
