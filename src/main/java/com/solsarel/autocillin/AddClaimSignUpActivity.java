/*
 * Creates an account for the claimant from the details already collected in the shared add-claim
 * profile, plus a password typed here. Instead of signing up, the user can sign in, or skip
 * straight to AddClaimSubmitActivity. signUp sends the profile fields, and any ID images whose
 * file paths are set, through APIClient. On a 200 JSON reply it stores the tokens, expiry and
 * account in StoreManager, saves them, and after a success dialog opens the submit screen. A
 * progress dialog covers the request, and cancelling it calls APIClient.cancelAll with this
 * activity.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.OkHttpMainThreadCallback;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.CustomerAccountModel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddClaimSignUpActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    /**
     * Marks the sign-in launch, so that onActivityResult reacts only to that result.
     */
    private final int SIGN_IN_REQUEST_CODE = 100;

    /**
     * Read from StoreManager in onCreate. It supplies every sign-up field except the password.
     */
    private AddClaimProfileModel addClaimProfile;

    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private Button signUpButton;
    private Button signInButton;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.setTitle("Daftar Akun");
        setContentView(R.layout.activity_add_claim_sign_up);

        addClaimProfile = StoreManager.getManager().getAddClaimProfile();
        if (addClaimProfile == null) {
            DialogUtils.showErrorDialog(this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        passwordEditText = findViewById(R.id.add_claim_sign_up_password_edit_text);
        confirmPasswordEditText = findViewById(R.id.add_claim_sign_up_confirm_password_edit_text);
        signUpButton = findViewById(R.id.add_claim_sign_up_sign_up_button);
        signInButton = findViewById(R.id.add_claim_sign_up_sign_in_button);
        skipButton = findViewById(R.id.add_claim_sign_up_skip_button);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects an empty password before comparing it with the confirmation, so each
                // case gets its own error message on the password field.
                if (passwordEditText.getText().toString().equals("")) {
                    passwordEditText.setError("Password harus diisi");
                    passwordEditText.requestFocus();
                    return;
                }

                // A mismatch is reported on the password field, not on the confirmation field, and
                // focus moves there.
                if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    passwordEditText.setError("Password harus sama dengan konfirmasi password");
                    passwordEditText.requestFocus();
                    return;
                }

                signUp();
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddClaimSignUpActivity.this, SignInActivity.class);
                // Started for a result, so a successful sign-in can continue the claim from here.
                startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Skipping goes to the submit screen without creating or signing into an account.
            Intent intent = new Intent(AddClaimSignUpActivity.this, AddClaimSubmitActivity.class);
            startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SIGN_IN_REQUEST_CODE) {
            // Continues only when sign-in returned RESULT_OK and StoreManager now holds a
            // non-empty access token. Otherwise the user stays on this screen.
            if (resultCode == RESULT_OK) {
                if (!StoreManager.getManager().getAccessToken().equals("")) {
                    Intent intent = new Intent(this, AddClaimSubmitActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    public void signUp() {
        // A new progress dialog is made on each sign-up attempt.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Membuat akun...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Passes the same activity that signUp receives below, so cancelling the dialog
                // asks APIClient to cancel calls made with it.
                APIClient.getClient().cancelAll(AddClaimSignUpActivity.this);
            }
        });
        progressDialog.show();

        // Each form field maps to a list of values, here always a single value.
        Map<String, List<String>> formParams = new HashMap<>();
        Map<String, List<File>> imageFields = new HashMap<>();

        formParams.put("email", Arrays.asList(addClaimProfile.getEmail()));
        formParams.put("password", Arrays.asList(passwordEditText.getText().toString()));
        formParams.put("name", Arrays.asList(addClaimProfile.getName()));
        formParams.put("handphone1", Arrays.asList(addClaimProfile.getHandphone1()));
        formParams.put("handphone2", Arrays.asList(addClaimProfile.getHandphone2()));
        formParams.put("carLicenseNumber", Arrays.asList(addClaimProfile.getCarLicenseNumber()));
        formParams.put("chassisNumber", Arrays.asList(addClaimProfile.getChassisNumber()));
        formParams.put("machineNumber", Arrays.asList(addClaimProfile.getMachineNumber()));
        formParams.put("policyNumber", Arrays.asList(addClaimProfile.getPolicyNumber()));
        // The client id is a fixed value sent with every sign-up.
        formParams.put("clientId", Arrays.asList("autocillin"));

        // An empty file path means that image was not captured, so its field is left out of the
        // request.
        if (!addClaimProfile.getKtpImageFilepath().equals("")) {
            imageFields.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
        }

        if (!addClaimProfile.getSimImageFilepath().equals("")) {
            imageFields.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
        }

        if (!addClaimProfile.getStnkImageFilepath().equals("")) {
            imageFields.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));
        }

        APIClient.getClient().signUp(this, formParams, imageFields, new OkHttpMainThreadCallback() {
            @Override
            public void onMainThreadFailure(Call call, IOException e) {
                progressDialog.dismiss();
                DialogUtils.showExceptionDialog(AddClaimSignUpActivity.this, e);
            }

            @Override
            public void onMainThreadResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed first in both the failure and response handlers, so that
                // the result dialogs appear over a clear screen.
                progressDialog.dismiss();

                if (response.body() == null) {
                    DialogUtils.showErrorDialog(AddClaimSignUpActivity.this, "Tidak berhasil mengambil data dari server. Silakan coba lagi.");
                } else {
                    // Only a 200 status with a JSON content type counts as success. Any other
                    // response has its body passed to showAPIExceptionDialog.
                    if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                        try {
                            // The body can only be read once, so keep it for both parsers
                            String responseBody = response.body().string();
                            JSONObject responseObject = new JSONObject(responseBody);
                            // getString and getLong throw JSONException when a key is missing, and
                            // the catch below turns that into a dialog and stays on this screen.
                            StoreManager.getManager().setAccessToken(responseObject.getString("accessToken"));
                            StoreManager.getManager().setRefreshToken(responseObject.getString("refreshToken"));
                            // The expiry is read as a long and kept next to the two tokens.
                            StoreManager.getManager().setExpires(responseObject.getLong("expires"));

                            // The same body is parsed a second time by Gson into the account
                            // model, and save then persists the stored tokens and account.
                            CustomerAccountModel customerAccount = StoreManager.getManager().getGson().fromJson(responseBody, CustomerAccountModel.class);
                            StoreManager.getManager().setAccount(customerAccount);
                            StoreManager.getManager().save(AddClaimSignUpActivity.this);
                        } catch (JSONException e) {
                            DialogUtils.showExceptionDialog(AddClaimSignUpActivity.this, e);
                            return;
                        }

                        // The user moves on to the submit screen only after tapping the success
                        // dialog, which confirms the email the account was made with.
                        DialogUtils.showSuccessDialog(AddClaimSignUpActivity.this, "Akun Anda sudah berhasil dibuat dengan email " + addClaimProfile.getEmail(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(AddClaimSignUpActivity.this, AddClaimSubmitActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        DialogUtils.showAPIExceptionDialog(AddClaimSignUpActivity.this, response.body().string());
                    }
                }
            }
        });
    }

}
