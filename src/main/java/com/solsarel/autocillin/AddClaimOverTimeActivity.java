/*
 * Shows a fixed over-time notice whose OK button finishes the activity and returns to the screen
 * that opened it.
 */
package com.solsarel.autocillin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AddClaimOverTimeActivity extends AppCompatActivity {
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_claim_over_time);

        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToDashboard();
            }
        });
    }

    /**
     * Only finishes this activity; it does not start any dashboard screen itself.
     */
    void backToDashboard() {
        finish();
    }
}
