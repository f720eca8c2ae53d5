/*
 * Shows one news article built from data passed in the launching intent. A JSON string in the
 * "news" extra is parsed with the shared Gson and drawn at once. A positive "newsId" extra also
 * starts a server fetch that hides the content behind a spinner and redraws the same views from
 * the reply. Both paths fill the image, date, title and HTML body the same way, and the last
 * parsed model is kept in news.
 */
package com.solsarel.autocillin;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.NewsModel;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class NewsDetailActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private ImageView imageView;
    private ProgressBar imageProgressBar;
    private TextView dateTextView;
    private TextView titleTextView;
    private TextView contentTextView;

    /**
     * Last parsed article; a fetch result replaces the one decoded from the extra.
     */
    private NewsModel news;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes before any layout is
        // set; the return keeps the rest of onCreate from touching views that were never inflated.
        if(extras == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_news_detail);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        // The toolbar's own title display is turned off, so the visible heading is the fixed text
        // in toolbarTitle, and the article title later passed to setTitle does not show in the
        // bar.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText("Artikel");

        progressBar = findViewById(R.id.news_detail_progress_bar);
        scrollView = findViewById(R.id.news_detail_scroll_view);
        imageView = findViewById(R.id.news_detail_image_view);
        imageProgressBar = findViewById(R.id.news_detail_image_progress_bar);
        titleTextView = findViewById(R.id.news_detail_title_text_view);
        dateTextView = findViewById(R.id.news_detail_date_text_view);
        contentTextView = findViewById(R.id.news_detail_content_text_view);

        String newsJson = extras.getString("news");
        // An absent or empty "news" extra skips the immediate render and leaves the views as laid
        // out until a fetch fills them.
        if(newsJson != null && !newsJson.equals("")) {
            Gson gson = StoreManager.getManager().getGson();
            news = gson.fromJson(newsJson, NewsModel.class);

            setTitle(news.getTitle());
            // The image spinner is hidden when loading ends, whether or not it failed, because the
            // callback ignores the exception.
            Ion.with(imageView)
                    .load(news.getImageUrl())
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView result) {
                            imageProgressBar.setVisibility(View.GONE);
                        }
                    });

            dateTextView.setText(CommonUtils.formatDisplayDate(news.getPublishedDateTime()));
            titleTextView.setText(news.getTitle());
            // Html.fromHtml turns the article markup into styled text instead of showing raw tags.
            contentTextView.setText(Html.fromHtml(news.getContent()));
        }

        // A missing id reads as 0, and only ids above 0 fetch, so an intent carrying just the
        // "news" extra never calls the server.
        int newsId = extras.getInt("newsId", 0);
        if(newsId > 0) {
            fetchNewsDetail(newsId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, but the call still falls through to the superclass, whose return
        // value is passed back.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the article behind the spinner until the reply arrives; a good result is drawn with
     * the same steps onCreate uses for the extra.
     */
    private void fetchNewsDetail(int newsId) {
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        APIClient.getClient().getNewsDetail(this, newsId, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                // Visibility is restored before any check, so after a failure the scroll view
                // shows whatever the extra had rendered, or the empty layout.
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

                if(e != null) {
                    DialogUtils.showExceptionDialog(NewsDetailActivity.this, e);
                    return;
                }

                // Only a 200 reply whose Content-Type contains application/json is parsed;
                // anything else passes the raw body to the API error dialog.
                if(response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    Gson gson = StoreManager.getManager().getGson();
                    news = gson.fromJson(response.getResult(), NewsModel.class);

                    setTitle(news.getTitle());
                    Ion.with(imageView)
                            .load(news.getImageUrl())
                            .setCallback(new FutureCallback<ImageView>() {
                                @Override
                                public void onCompleted(Exception e, ImageView result) {
                                    imageProgressBar.setVisibility(View.GONE);
                                }
                            });

                    dateTextView.setText(CommonUtils.formatDisplayDate(news.getPublishedDateTime()));
                    titleTextView.setText(news.getTitle());
                    contentTextView.setText(Html.fromHtml(news.getContent()));
                } else {
                    DialogUtils.showAPIExceptionDialog(NewsDetailActivity.this, response.getResult());
                }
            }
        });
    }
}
