/*
 * Lets the user set a new password. The submit button checks that the password is non-empty and
 * equal to its confirmation, then changePassword sends it through APIClient while a cancellable
 * progress dialog is shown. A 200 JSON response shows a success dialog whose button closes the
 * screen; a network exception or any other response is reported through DialogUtils.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;

    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Ganti Password");

        this.passwordEditText = findViewById(R.id.change_password_password_edit_text);
        this.confirmPasswordEditText = findViewById(R.id.change_password_confirm_password_edit_text);
        this.submitButton = findViewById(R.id.change_password_submit_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();

                // Set by either check, so the request goes out only when both pass.
                boolean cancel = false;

                // The password must be filled in and match its confirmation; a mismatch error replaces the empty one.
                if (password.equals("")) {
                    passwordEditText.setError("Password harus diisi");
                    cancel = true;
                }
                // The comparison is exact, so a trailing space in one field counts as a mismatch;
                // with both fields empty, only the empty-field error is set.
                if (!password.equals(confirmPasswordEditText.getText().toString())) {
                    passwordEditText.setError("Password harus sama dengan konfirmasi password");
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't submit and focus the field with the error.
                    if (passwordEditText.getError() != null) {
                        passwordEditText.requestFocus();
                    }
                } else {
                    changePassword();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog, then posts the password field's text as the only parameter; the
     * confirmation text is not sent.
     */
    public void changePassword() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Loading");
        pd.setMessage("Mengirim data...");
        pd.setIndeterminate(true);
        // Backing out of the dialog calls APIClient's cancelAll with this activity, which is also
        // the context the request below is started with.
        pd.setCancelable(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                APIClient.getClient().cancelAll(ChangePasswordActivity.this);
            }
        });
        pd.show();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("password", passwordEditText.getText().toString());

        APIClient.getClient().changeAccountPassword(this, parameters, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                // The dialog is closed first on every outcome, before any result dialog appears.
                pd.dismiss();

                // A non-null exception means no usable response, so the response is not read.
                if (e != null) {
                    // Handle exceptions
                    DialogUtils.showExceptionDialog(ChangePasswordActivity.this, e);
                    return;
                }

                // Success needs both status 200 and a Content-Type containing application/json;
                // any other status or type, even 200 with another type, shows the response body as
                // an API error.
                if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    DialogUtils.showSuccessDialog(ChangePasswordActivity.this, "Password Anda sudah berhasil diubah", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen closes only after the user acknowledges the success
                            // dialog.
                            finish();
                        }
                    });
                } else {
                    DialogUtils.showAPIExceptionDialog(ChangePasswordActivity.this, response.getResult());
                }
            }
        });
    }
}
