/*
 * Finishes a sign-in by checking a one-time code for the username and password handed over in the
 * intent extras. Submitting sends a signed request, and a good reply stores the tokens and account
 * in StoreManager, saves them, broadcasts "SignedIn" locally and then either closes or opens
 * MainActivity. Failed attempts add to a counter seeded from the "otpFailedCount" extra, and the
 * attempt that brings it to 5 hides the code entry and closes the screen after its dialog. A
 * countdown gates the resend link, which reacts only once its text reads "Kirim ulang", and a
 * resend restarts the countdown with the server's timeout.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.solsarel.autocillin.models.ResendOTPResponseModel;
import com.chaos.view.PinView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity {
    PinView pinView;
    TextView resendCounterView;
    TextView titleView;
    TextView messageView;
    Button submitButton;
    TextView clearButton;

    private CountDownTimer countDownTimer;
    /**
     * Remaining countdown time, 90 000 ms at start; each tick writes back the time left, and a
     * successful resend replaces it with the server timeout, so startTimer always begins from this
     * value.
     */
    private long timeLeftInMillis = 1000 * 90;
    private String username;
    private String password;
    private EditText memberNumberEditText;
    private EditText birthDateEditText;
    private EditText cardNoEditText;
    private Button popUpLoginButton;
    private ProgressDialog loginProgressDialog;
    /**
     * Shared by the submit and resend handlers: each request stores its dialog here and its
     * callback dismisses it before anything else.
     */
    private ProgressDialog otpProgressDialog;
    /**
     * Seeded from the launching intent so earlier wrong codes count toward the limit; an absent
     * extra reads as 0.
     */
    private int failedCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_otp);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        pinView = findViewById(R.id.pinview);
        resendCounterView = findViewById(R.id.resend_counter);
        titleView = findViewById(R.id.title_view);
        messageView = findViewById(R.id.message_view);
        submitButton = findViewById(R.id.submit_otp);
        clearButton = findViewById(R.id.clear_button);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            username = extras.getString("username");
            password = extras.getString("password");
            failedCounter = extras.getInt("otpFailedCount");
        }

        // Starts the first 90 second countdown; the resend link does nothing until it ends.
        startTimer();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = pinView.getText().toString();
                // Indeterminate and not cancelable, so the user cannot send a second code while
                // this one is in flight.
                otpProgressDialog = ProgressDialog.show(OTPActivity.this, getString(R.string.progress_loading), getString(R.string.progress_loading), true, false);
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("email", username);
                param.put("password", password);
                param.put("otp", otp);
                param.put("grantType", "password");
                param.put("clientId", "autocillin");
                param.put("nonce", UUID.randomUUID().toString());
                // Unix time in seconds: for example 1234567890123 ms becomes "1234567890".
                param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
                // If signing throws, the trace is printed and the request is still sent, only
                // without a signature entry.
                try {
                    String signature = generateSignature(param);
                    param.put("signature", signature);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                APIClient.getClient().verifyOTP(OTPActivity.this, param, new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        otpProgressDialog.dismiss();

                        if(e != null) {
                            DialogUtils.showExceptionDialog(OTPActivity.this, e);
                            return;
                        }

                        if(response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                            try {
                                // getString and getLong throw JSONException when a key is absent,
                                // so a 200 reply without the tokens is handled as a failed attempt
                                // below.
                                JSONObject token = new JSONObject(response.getResult());
                                StoreManager.getManager().setAccessToken( token.getString("accessToken"));
                                StoreManager.getManager().setRefreshToken( token.getString("refreshToken"));
                                StoreManager.getManager().setExpires( token.getLong("expires"));
                                // The same body is decoded again with Gson to fill the account
                                // model that is stored alongside the tokens.
                                CustomerAccountModel account = StoreManager.getManager().getGson().fromJson(response.getResult(), CustomerAccountModel.class);
                                StoreManager.getManager().setAccount(account);
                                // Tokens and account are stored and saved before the SignedIn
                                // broadcast and the jump to MainActivity, or, for a sign-in started
                                // for a result, the close that hands the result back to its caller.
                                StoreManager.getManager().save(OTPActivity.this);
                                Intent intent = new Intent("SignedIn");
                                LocalBroadcastManager.getInstance(OTPActivity.this).sendBroadcast(intent);
                                Toast.makeText(getApplicationContext(), "Sign in berhasil",Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(OTPActivity.this, MainActivity.class);
                                // CLEAR_TOP with NEW_TASK lets MainActivity reuse an existing
                                // instance and drop the screens above it.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (getIntent().getBooleanExtra("forResult", false)) finish();
                                else startActivity(i);
                            } catch(JSONException err) {
                                // Counts toward the limit like a rejected code; at exactly 5 the
                                // entry controls are hidden and dismissing the dialog finishes the
                                // activity, while lower counts only show the error.
                                failedCounter++;
                                if(failedCounter == 5) {
                                    messageView.setText("Please wait 30 minutes before requesting a new email");
                                    resendCounterView.setText("");
                                    resendCounterView.setVisibility(View.GONE);
                                    pinView.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.GONE);
                                    clearButton.setVisibility(View.GONE);
                                    titleView.setVisibility(View.GONE);
                                    DialogUtils.showAPIExceptionDialog(OTPActivity.this, response.getResult(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                } else {
                                    DialogUtils.showAPIExceptionDialog(OTPActivity.this, response.getResult());
                                }
                            }
                        } else {
                            // A non-200 or non-JSON reply is a failed attempt under the same limit
                            // rule as the parse failure above.
                            failedCounter++;
                            if(failedCounter == 5) {
                                messageView.setText("Please wait 30 minutes before requesting a new email");
                                resendCounterView.setText("");
                                resendCounterView.setVisibility(View.GONE);
                                pinView.setVisibility(View.GONE);
                                submitButton.setVisibility(View.GONE);
                                clearButton.setVisibility(View.GONE);
                                titleView.setVisibility(View.GONE);
                                DialogUtils.showAPIExceptionDialog(OTPActivity.this, response.getResult(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else {
                                DialogUtils.showAPIExceptionDialog(OTPActivity.this, response.getResult());
                            }
                        }
                    }
                });
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the entered code; the failure counter and the timer are left as
                // they are.
                pinView.setText("");
            }
        });

        resendCounterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentCounterText = resendCounterView.getText().toString();
                // The link is live only when the countdown has set exactly this text; while it
                // shows the remaining seconds, taps return here without a request.
                if(!currentCounterText.equals("Kirim ulang")) {
                    return;
                }

                otpProgressDialog = ProgressDialog.show(OTPActivity.this, getString(R.string.progress_loading), getString(R.string.progress_loading), true, false);
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("email", username);
                // This map has no password entry, so the password slot of the signature data comes
                // from a null lookup.
                param.put("grantType", "password");
                param.put("clientId", "autocillin");
                param.put("nonce", UUID.randomUUID().toString());
                param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
                try {
                    String signature = generateSignature(param);
                    param.put("signature", signature);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                APIClient.getClient().resendOTP(OTPActivity.this, param, new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        otpProgressDialog.dismiss();

                        if (e != null) {
                            DialogUtils.showExceptionDialog(OTPActivity.this, e);
                            return;
                        }

                        if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                            // A successful resend sets the new wait from the server timeout in
                            // seconds, e.g. 60 becomes 60 000 ms, and restarting the countdown
                            // turns the link off again.
                            ResendOTPResponseModel data = new ResendOTPResponseModel(response.getResult());
                            if (data.isSuccess()) {
                                timeLeftInMillis = 1000 * data.getResendTimeout();
                                startTimer();
                            } else {
                                DialogUtils.showErrorDialog(OTPActivity.this, data.getMessage());
                            }
                        } else {
                            DialogUtils.showAPIExceptionDialog(OTPActivity.this, response.getResult());
                        }
                    }
                });
            }
        });
    }

    /**
     * Joins six fields in fixed order with "|", for example
     * email|pw|password|autocillin|nonce|1234567890, and signs that string with the client key;
     * adding, dropping or reordering a field changes the result for the same inputs.
     */
    public String generateSignature(Map<String, String> params) throws Exception {
        // Signature format: HmacSHA256(email|password|grantType|clientId|nonce|timestamp)
        List<String> signatureParams = new ArrayList<String>();
        signatureParams.add(params.get("email"));
        signatureParams.add(params.get("password"));
        signatureParams.add(params.get("grantType"));
        signatureParams.add(params.get("clientId"));
        signatureParams.add(params.get("nonce"));
        signatureParams.add(params.get("timestamp"));

        String data = TextUtils.join("|", signatureParams);
        String clientKey = "YOUR_CLIENT_KEY";

        return hmacSha256(clientKey, data);
    }

    /**
     * HMAC-SHA256 over the UTF-8 bytes of data, keyed by the UTF-8 bytes of key, returned as
     * Base64 with NO_WRAP so the 44-character result carries no line break.
     */
    public String hmacSha256(String key, String data) throws Exception {
        Mac sha256 = Mac.getInstance("HmacSHA256");
        sha256.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));

        return Base64.encodeToString(sha256.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; MainActivity is then started with CLEAR_TOP so an existing
        // instance comes forward with the screens above it removed.
        super.onBackPressed();
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise keep writing to views of a destroyed
        // activity.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    private void startTimer() {
        // Cancels any running countdown first so a resend never leaves two timers writing to the
        // link text.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long l) {
                // While the counter equals 3, ticks change nothing, so the label and saved time
                // stay frozen, but the timer keeps running and onFinish still sets the resend
                // text.
                if(failedCounter == 3) return;
                timeLeftInMillis = l;
                // Whole seconds by integer division, e.g. 89 400 ms shows 89; a final tick below
                // 1000 ms gives 0 and sets the resend text before onFinish does.
                resendCounterView.setText("Kirim ulang dalam " + timeLeftInMillis/1000);
                if(timeLeftInMillis/1000 == 0) {
                    resendCounterView.setText("Kirim ulang");
                }
            }

            @Override
            public void onFinish() {
                // Sets the exact text the resend click handler waits for.
                resendCounterView.setText("Kirim ulang");
            }
        };

        countDownTimer.start();
    }
}
