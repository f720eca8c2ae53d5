/*
 * Validates the e-mail and password locally, then posts them to the sign-in endpoint under a
 * progress dialog. On a JSON 200 answer it opens OTPActivity with the credentials and the server's
 * failed-OTP count. A local "SignedIn" broadcast closes this screen with RESULT_OK, even while
 * OTPActivity is on top of it.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * First login step: checks the e-mail and password with the server, which e-mails a one-time
 * code, then hands both to OTPActivity. Once OTPActivity broadcasts "SignedIn" this screen ends
 * with RESULT_OK, for callers that started it for a result (OTPActivity then closes instead of
 * opening the home).
 */
public class SignInActivity extends AppCompatActivity {
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * Registered in onCreate and removed in onDestroy, so it still hears the broadcast while this
     * activity sits stopped under OTPActivity.
     */
    private final BroadcastReceiver signedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SignInActivity.this.setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        emailEditText = findViewById(R.id.sign_in_email_edit_text);
        passwordEditText = findViewById(R.id.sign_in_password_edit_text);
        Button signInButton = findViewById(R.id.sign_in_sign_in_button);

        findViewById(R.id.sign_in_close_button).setOnClickListener(v -> finish());
        findViewById(R.id.sign_in_sign_up_text_view).setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        signInButton.setOnClickListener(v -> signIn());

        LocalBroadcastManager.getInstance(this).registerReceiver(signedInReceiver, new IntentFilter("SignedIn"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signedInReceiver);
        super.onDestroy();
    }

    private void signIn() {
        final String email = emailEditText.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces count as part of it.
        final String password = passwordEditText.getText().toString();
        // Checks stop at the first failure, so only one field shows an error at a time. Empty and
        // malformed e-mails get different messages.
        if (email.isEmpty()) {
            emailEditText.setError(getString(R.string.validation_email_empty));
            return;
        }
        if (!CommonUtils.isValidEmail(email)) {
            emailEditText.setError(getString(R.string.validation_email_invalid));
            return;
        }
        if (password.isEmpty()) {
            passwordEditText.setError("Password harus diisi");
            return;
        }

        // The dialog is indeterminate and not cancelable, so the user waits until onCompleted
        // dismisses it, whichever way the call ends.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.progress_loading), getString(R.string.sending_data), true, false);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("clientId", "autocillin");
        APIClient.getClient().signIn(this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                progressDialog.dismiss();
                // A transport failure has no response to read, so its exception is shown instead.
                if (e != null) {
                    DialogUtils.showExceptionDialog(SignInActivity.this, e);
                    return;
                }
                // Success needs both a 200 status and a JSON content type. Any other answer, such
                // as a 401 with an error body, goes to showAPIExceptionDialog.
                if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    int otpFailedCount = 0;
                    try {
                        // A missing or non-numeric otpFailedCount, or a body that is not a JSON
                        // object, leaves the count at 0.
                        otpFailedCount = new JSONObject(response.getResult()).optInt("otpFailedCount", 0);
                    } catch (JSONException ignored) {
                        // no count: start from zero
                    }
                    Intent intent = new Intent(SignInActivity.this, OTPActivity.class);
                    intent.putExtra("username", email);
                    intent.putExtra("password", password);
                    intent.putExtra("otpFailedCount", otpFailedCount);
                    // getCallingActivity() is non-null only when this screen was started with
                    // startActivityForResult.
                    intent.putExtra("forResult", getCallingActivity() != null);
                    startActivity(intent);
                } else {
                    DialogUtils.showAPIExceptionDialog(SignInActivity.this, response.getResult());
                }
            }
        });
    }
}
