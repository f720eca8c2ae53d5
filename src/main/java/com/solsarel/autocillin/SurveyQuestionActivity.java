/*
 * Shows a yes/no survey for one ticket and posts the answers. On create it reads the ticket number
 * and survey type from the launching intent, loads the layout and requests the questions of that
 * type. Each returned question becomes an inflated row that stores its model as the row's tag. The
 * finish action in the menu validates the rows and builds form parameters from each row's tag and
 * checked button. It sends them while a progress dialog is shown and returns to the main screen on
 * success, while errors from either request are shown in dialogs.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.SurveyQuestionModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyQuestionActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private TextView headerTextView;
    private LinearLayout surveyQuestionContainerLinearLayout;

    /**
     * Parsed question list from the fetch; submission reads the models back from the row tags
     * rather than from this list.
     */
    private ArrayList<SurveyQuestionModel> surveyQuestions;

    /**
     * These defaults are kept only when the intent carries no extras at all; otherwise both values
     * are read from the extras.
     */
    private String ticketNumber = "";
    private String surveyType = "application";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            ticketNumber = extras.getString("ticketNumber");
            surveyType = extras.getString("surveyType");
        }

        this.setTitle("Survey");
        this.setContentView(R.layout.activity_survey_question);

        this.progressBar = findViewById(R.id.survey_question_progress_bar);
        this.headerTextView = findViewById(R.id.survey_question_header_text_view);
        this.surveyQuestionContainerLinearLayout = findViewById(R.id.survey_question_container_linear_layout);

        this.fetchQuestions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_survey_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // After either branch the call still falls through to the superclass, whose result is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }else if(id == R.id.action_finish_survey) {
            submitAnswer();
        }

        return super.onOptionsItemSelected(item);
    }

    private void fetchQuestions() {
        this.progressBar.setVisibility(View.VISIBLE);

        Map<String, String> apiParams = new HashMap<String, String>();
        apiParams.put("type", this.surveyType);

        APIClient.getClient().getSurveyQuestions(this, apiParams, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // The spinner is hidden as soon as the callback runs, whatever the outcome.
                progressBar.setVisibility(View.GONE);

                if(e != null) {
                    DialogUtils.showExceptionDialog(SurveyQuestionActivity.this, e);
                    return;
                }

                // A response counts as success only with HTTP 200 and a JSON content type. The
                // body is then parsed as a list, and rows are added in the order the server sent
                // them; any other response body goes to the API error dialog.
                if(result.getHeaders().code() == HttpURLConnection.HTTP_OK && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    StoreManager s = StoreManager.getManager();
                    Gson gson = s.getGson();
                    Type type = new TypeToken<List<SurveyQuestionModel>>(){}.getType();

                    surveyQuestions = gson.fromJson(result.getResult(), type);

                    for(SurveyQuestionModel question : surveyQuestions) {
                        addSurveyQuestionView(question);
                    }
                }else {
                    DialogUtils.showAPIExceptionDialog(SurveyQuestionActivity.this, result.getResult());
                }
            }
        });
    }

    public void submitAnswer() {
        boolean formValid = true;

        // This pass checks every row before returning, so each "no" answer with an empty remark
        // gets an error message and focus ends on the last such row. Nothing is sent while any row
        // fails.
        for(int i=0; i<surveyQuestionContainerLinearLayout.getChildCount(); i++) {
            View row = surveyQuestionContainerLinearLayout.getChildAt(i);

            RadioButton btnYes = row.findViewById(R.id.survey_question_answer_yes);
            RadioButton btnNo = row.findViewById(R.id.survey_question_answer_no);
            EditText remarkInput = row.findViewById(R.id.survey_question_remark_edit_text);

            if(btnNo.isChecked() && remarkInput.getText().toString().equalsIgnoreCase("")) {
                if(formValid) formValid = false;
                remarkInput.setError("Remark harus diisi");
                remarkInput.requestFocus();
            }
        }

        if(!formValid) return;

        Map<String, String> apiParams = new HashMap<String, String>();

        apiParams.put("ticketNumber", this.ticketNumber);

        // Each row adds two form fields keyed by its question id; id 7 answered yes gives
        // answers[7][value]=yes plus answers[7][remark] holding the remark text. A row with
        // neither button checked is sent as "no".
        for(int i=0; i<surveyQuestionContainerLinearLayout.getChildCount(); i++) {
            View row = surveyQuestionContainerLinearLayout.getChildAt(i);

            RadioButton btnYes = row.findViewById(R.id.survey_question_answer_yes);
            RadioButton btnNo = row.findViewById(R.id.survey_question_answer_no);
            EditText remarkInput = row.findViewById(R.id.survey_question_remark_edit_text);

            // Every child of the container must be a row from addSurveyQuestionView, because the
            // tag cast and the button lookups assume that layout.
            SurveyQuestionModel tag = (SurveyQuestionModel) row.getTag();

            apiParams.put("answers[" + tag.getId() + "][value]", btnYes.isChecked() ? "yes" : "no");
            apiParams.put("answers[" + tag.getId() + "][remark]", remarkInput.getText().toString());
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengirim data survey...");
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss the dialog and return to the form while the request runs; the
        // callback dismisses it before handling the result.
        progressDialog.setCancelable(false);
        progressDialog.show();

        APIClient.getClient().sendSurveyAnswers(this, apiParams, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                progressDialog.dismiss();
                if(e != null) {
                    DialogUtils.showExceptionDialog(SurveyQuestionActivity.this, e);
                    return;
                }

                if(result.getHeaders().code() == HttpURLConnection.HTTP_OK && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    // Redirect back to main
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // With CLEAR_TOP, when MainActivity is already in the task, the activities
                    // above it, including this one, are closed instead of a new screen being
                    // stacked on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else {
                    DialogUtils.showAPIExceptionDialog(SurveyQuestionActivity.this, result.getResult());
                }
            }
        });
    }

    public View addSurveyQuestionView(SurveyQuestionModel question) {
        // With attachToRoot false the container only supplies layout params; the row is added
        // explicitly at the end.
        View row = getLayoutInflater().inflate(R.layout.layout_survey_question, surveyQuestionContainerLinearLayout, false);
        TextView questionTitleText = row.findViewById(R.id.survey_question_title_text_view);
        final RadioButton btnYes = row.findViewById(R.id.survey_question_answer_yes);
        final RadioButton btnNo = row.findViewById(R.id.survey_question_answer_no);
        final EditText remarkInput = row.findViewById(R.id.survey_question_remark_edit_text);

        questionTitleText.setText(question.getTitle());

        // The tag carries the model to submitAnswer, which uses its id in the parameter keys.
        row.setTag(question);

        // Both listeners run the same check, so after either button changes the remark field is
        // hidden when yes is checked, shown when no is checked, and left as it is when neither is.
        btnYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(btnYes.isChecked()) {
                    remarkInput.setVisibility(View.GONE);
                }

                if(btnNo.isChecked()) {
                    remarkInput.setVisibility(View.VISIBLE);
                }
            }
        });

        btnNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(btnYes.isChecked()) {
                    remarkInput.setVisibility(View.GONE);
                }

                if(btnNo.isChecked()) {
                    remarkInput.setVisibility(View.VISIBLE);
                }
            }
        });

        this.surveyQuestionContainerLinearLayout.addView(row);

        return row;
    }
}
