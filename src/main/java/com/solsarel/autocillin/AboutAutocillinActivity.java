/*
 * Shows one settings text (user guide, about, privacy policy or terms), chosen by the "type"
 * intent extra. onCreate sets a placeholder toolbar title and empty content, then calls
 * fetchAboutDetail, which requests the settings through APIClient. On a 200 JSON reply, the
 * callback parses the body with the shared Gson into SettingResponse, keeps the SettingModel in
 * setting and renders the chosen field as HTML. Transport errors and other replies go to
 * DialogUtils dialogs instead.
 */
package com.solsarel.autocillin;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.SettingModel;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.HashMap;

public class AboutAutocillinActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;

    private ProgressBar progressBar;
    private TextView contentTextView;

    //data
    private SettingModel setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_autocillin);

        toolbar =  findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Placeholder title, shown until the callback matches the type and replaces it.
        toolbarTitle.setText("Memuat...");

        progressBar = findViewById(R.id.progress_bar);
        contentTextView = findViewById(R.id.content_text_view);
        // Content starts empty, so no text shows before the fetch ends.
        contentTextView.setText(Html.fromHtml(""));

        // The type picks which setting field is shown; a value matching no case leaves the
        // placeholder title and empty content, since the switch has no default.
        String type = getIntent().getStringExtra("type");

        fetchAboutDetail(type);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    private void fetchAboutDetail(String type) {
        progressBar.setVisibility(View.VISIBLE);

        // An empty parameter map is sent; one reply holds all four texts and the type is applied
        // only on the client.
        HashMap<String, String> params = new HashMap<String, String>();
        APIClient.getClient().getSettings(this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception ex, Response<String> response) {
                // Hidden before any branch, so the bar goes away on every outcome, errors
                // included.
                progressBar.setVisibility(View.GONE);

                if (ex != null) {
                    DialogUtils.showExceptionDialog(AboutAutocillinActivity.this, ex);
                    return;
                }

                // Both checks must pass. For example, a 200 reply served as text/html goes to the
                // API error dialog with its raw body.
                if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    Gson gson = StoreManager.getManager().getGson();
                    // Gson fills SettingResponse's private fields by reflection, so the JSON keys
                    // must be named status and settings.
                    SettingResponse resp = gson.fromJson(response.getResult(), SettingResponse.class);
                    setting = resp.getSettings();
                    Log.d("SettingModel", gson.toJson(setting));
                    switch (type) {
                        case "userGuideline":
                            toolbarTitle.setText("Panduan pengguna");
                            contentTextView.setText(Html.fromHtml(setting.getUserGuide()));
                            break;
                        case "about":
                            toolbarTitle.setText("Autocillin Mobile Claim");
                            contentTextView.setText(Html.fromHtml(setting.getAbout()));
                            break;
                        case "privacyPolicy":
                            toolbarTitle.setText("Kebijakan privasi");
                            contentTextView.setText(Html.fromHtml(setting.getPrivacyPolicy()));
                            break;
                        case "termCondition":
                            toolbarTitle.setText("Syarat & ketentuan");
                            contentTextView.setText(Html.fromHtml(setting.getTermsAndConditions()));
                            break;
                    }
                } else {
                    DialogUtils.showAPIExceptionDialog(AboutAutocillinActivity.this, response.getResult());
                }

            }
        });
    }

    /**
     * Mirrors the reply body: a status string and a nested settings object.
     */
    public class SettingResponse {
        private String status;
        private SettingModel settings;

        public SettingModel getSettings() {
            return settings;
        }

        public String getStatus() {
            return status;
        }
    }

}
