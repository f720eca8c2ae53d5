/*
 * Lists news articles fetched from the API and opens a detail screen for the one tapped. onCreate
 * wires the list to NewsAdapter over the newsList field, then calls fetchNews. fetchNews replaces
 * the list's contents with the parsed reply and tells the adapter to redraw. Tapping a row turns
 * that NewsModel into JSON and passes it to NewsDetailActivity as the "news" extra. Each row loads
 * its thumbnail asynchronously through Ion, showing a small progress bar until the load ends.
 */
package com.solsarel.autocillin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.NewsModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsActivity extends AppCompatActivity {

    // Stored variable(s)
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private ListView listView;
    private NewsAdapter newsAdapter;

    // State variable(s)
    private ArrayList<NewsModel> newsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init view(s)
        setContentView(R.layout.activity_news);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Artikel");
        progressBar = findViewById(R.id.news_progress_bar);
        listView = findViewById(R.id.news_list_view);

        // The adapter is built on this list, so fetchNews fills it in place and then notifies the
        // adapter.
        newsList = new ArrayList<>();
        newsAdapter = new NewsAdapter(this, newsList);
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the tapped position, so it is the same model
                // the row displays.
                NewsModel news = (NewsModel)parent.getItemAtPosition(position);
                Gson gson = StoreManager.getManager().getGson();
                Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
                // The whole model travels as a JSON string built with the shared Gson, so it is
                // passed as a String extra.
                intent.putExtra("news", gson.toJson(news));
                startActivity(intent);
            }
        });

        // Fetch news
        fetchNews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles only the up arrow; every item, this one included, is then passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchNews() {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Fetch news
        HashMap<String, String> query = new HashMap<String, String>();
        // One request is made with no limit or offset, so this screen has no paging.
        APIClient.getClient().getNews(this, query, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception error, Response<String> response) {
                // Hide progress bar
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    DialogUtils.showExceptionDialog(NewsActivity.this, error);
                } else {
                    // Only a 200 reply with a JSON content type is parsed; any other body goes to
                    // the API error dialog.
                    if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson gson = StoreManager.getManager().getGson();
                        Type arrayType = new TypeToken<List<NewsModel>>(){}.getType();
                        List<NewsModel> serverList = gson.fromJson(response.getResult(), arrayType);
                        // Clearing first means a repeated fetch replaces the rows instead of
                        // appending duplicates.
                        newsList.clear();

                        newsList.addAll(serverList);
                        newsAdapter.notifyDataSetChanged();
                    } else {
                        DialogUtils.showAPIExceptionDialog(NewsActivity.this, response.getResult());
                    }
                }
            }
        });
    }

    /**
     * Holds one row's views and is stored as that row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public static class NewsViewHolder {
        ImageView thumbnailImageView;
        ProgressBar thumbnailProgressBar;
        TextView titleTextView;
        TextView dateTextView;
    }

    public class NewsAdapter extends ArrayAdapter<NewsModel> {

        public NewsAdapter(Context context, ArrayList<NewsModel> newsList) {
            super(context, 0, newsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NewsModel news = getItem(position);
            final NewsViewHolder viewHolder;
            // A row is reused only if its tag holds a NewsViewHolder. A null view, or any other
            // recycled view, leads to a fresh inflation.
            if (convertView == null || !(convertView.getTag() instanceof NewsViewHolder)) {
                convertView = NewsActivity.this.getLayoutInflater().inflate(R.layout.li_news, parent, false);
                viewHolder = new NewsViewHolder();
                viewHolder.thumbnailImageView = convertView.findViewById(R.id.li_news_thumbnail_image_view);
                viewHolder.thumbnailProgressBar = convertView.findViewById(R.id.li_news_thumbnail_progress_bar);
                viewHolder.titleTextView = convertView.findViewById(R.id.li_news_title_text_view);
                viewHolder.dateTextView = convertView.findViewById(R.id.li_news_date_text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (NewsViewHolder)convertView.getTag();
            }

            // Shown on every bind, because the previous item's finished load may have hidden it on
            // a reused row.
            viewHolder.thumbnailProgressBar.setVisibility(View.VISIBLE);
            // Ion loads the thumbnail URL into the row's image view. The callback never checks
            // error, so the progress bar is hidden whether the load succeeded or failed.
            Ion.with(viewHolder.thumbnailImageView).load(news.getThumbnailImageUrl())
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception error, ImageView imageView) {
                        viewHolder.thumbnailProgressBar.setVisibility(View.GONE);
                    }
                });

            viewHolder.titleTextView.setText(news.getTitle());
            // The date comes from the publish timestamp and is formatted by
            // CommonUtils.formatDisplayDate.
            viewHolder.dateTextView.setText(CommonUtils.formatDisplayDate(news.getPublishedDateTime()));
            return convertView;
        }
    }
}
