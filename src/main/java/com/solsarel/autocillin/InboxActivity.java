/*
 * Shows the signed-in account's inbox as a paged list, and closes at once when no access token is
 * stored. onCreate builds the list and asks for the first page. Each page is fetched with a limit
 * and an offset, appended to the shared inboxMessages list, and the adapter is told to redraw.
 * When the first page shows that the server holds more than was loaded, the Paginate library is
 * attached to the list. From then on it asks for later pages through onLoadMore, reading isLoading
 * and hasLoadedAllItems to decide when to call it. Rows whose titles contain certain claim phrases
 * get buttons built in code; these open claim history or the app's store page.
 */
package com.solsarel.autocillin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.InboxMessageModel;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.paginate.Paginate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own Paginate callback, so the three overridden callback methods read the same fields
 * that fetchInboxMessages writes.
 */
public class InboxActivity extends AppCompatActivity implements Paginate.Callbacks {

    // Stored variable(s)
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private ListView listView;
    private InboxMessageAdapter inboxMessageAdapter;

    // State variable(s)
    private final int ITEMS_PER_PAGE = 10;
    /**
     * Every message fetched so far, in arrival order. The adapter is built on this list, so
     * appending here and then calling notifyDataSetChanged is how new rows appear. Its size also
     * serves as the offset for the next page.
     */
    private ArrayList<InboxMessageModel> inboxMessages;
    /**
     * Total count from the X-Count header of the latest successful reply. It stays 0 until then,
     * so hasLoadedAllItems returns true before the first page arrives.
     */
    private int totalItems = 0;
    /**
     * True from the start of a request until its callback runs, whatever the outcome. Paginate
     * reads it through isLoading, so it does not ask for another page while one is still in
     * flight.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token is read from the shared StoreManager instance.
        final StoreManager storeManager = StoreManager.getManager();
        final String accessToken = storeManager.getAccessToken();

        // With an empty token the activity finishes before setContentView, so no view field is set
        // and no request is made.
        if (accessToken.equals("")) {
            finish();
            return;
        }

        // Init view(s)
        setContentView(R.layout.activity_inbox);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Kotak masuk");
        progressBar = findViewById(R.id.inbox_progress_bar);
        listView = findViewById(R.id.inbox_list_view);

        // The adapter is built on this list, so later addAll calls on inboxMessages are what feed
        // the list view.
        inboxMessages = new ArrayList<>();
        inboxMessageAdapter = new InboxMessageAdapter(this, inboxMessages);
        listView.setAdapter(inboxMessageAdapter);

        // Fetch inbox messages
        fetchInboxMessages(ITEMS_PER_PAGE, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and closes this screen; the item
        // still falls through to the superclass afterwards.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadMore() {
        // The offset is the count already held, so pages follow on without gaps. After two full
        // pages of 10, the next request asks for limit 10, offset 20.
        fetchInboxMessages(ITEMS_PER_PAGE, inboxMessages.size());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Compares the loaded count with the server total. With X-Count 25, pages of 10, 10 and 5
        // bring the size to 25, and paging ends.
        return inboxMessages.size() >= totalItems;
    }

    private void fetchInboxMessages(int limit, final int offset) {
        // Set before the request starts, so Paginate's isLoading check blocks a second load for
        // the same offset.
        loading = true;
        // Only the first page shows the progress bar; later pages are fetched without it.
        if (offset == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Map<String, String> query = new HashMap<String, String>();
        query.put("limit", String.valueOf(limit));
        query.put("offset", String.valueOf(offset));
        // The request runs asynchronously, and the callback updates this activity's fields and
        // views when it finishes.
        APIClient.getClient().getAccountInboxMessages(this, query, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception error, Response<String> response) {
                // Cleared on every outcome, errors included, so a failed page does not leave
                // isLoading stuck at true.
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    DialogUtils.showExceptionDialog(InboxActivity.this, error);
                } else {
                    // Only a 200 reply whose Content-Type mentions JSON is parsed. Any other reply
                    // body goes to the API error dialog instead.
                    if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        // The total comes from a response header, not the body, and is refreshed
                        // on every page.
                        totalItems = Integer.parseInt(response.getHeaders().getHeaders().get("X-Count"));
                        Gson gson = StoreManager.getManager().getGson();
                        Type arrayType = new TypeToken<List<InboxMessageModel>>(){}.getType();
                        // The body is a JSON array of messages, parsed with the Gson instance held
                        // by StoreManager.
                        List<InboxMessageModel> serverList = gson.fromJson(response.getResult(), arrayType);
                        // Appends rather than replaces, since each call brings only the slice that
                        // starts at offset.
                        inboxMessages.addAll(serverList);
                        inboxMessageAdapter.notifyDataSetChanged();
                        // Paginate is attached only after the first page, and only when more items
                        // exist. With X-Count 7 and 7 items back, it is never attached and the
                        // list stays a single page.
                        if (offset == 0 && inboxMessages.size() < totalItems) {
                            Paginate.with(listView, InboxActivity.this).build();
                        }
                    } else {
                        DialogUtils.showAPIExceptionDialog(InboxActivity.this, response.getResult());
                    }
                }
            }
        });
    }

    /**
     * Inflates inbox rows and adds claim buttons to rows whose titles contain specific phrases. It
     * is an inner class, so it uses the enclosing activity to inflate rows and start other
     * screens.
     */
    public class InboxMessageAdapter extends ArrayAdapter<InboxMessageModel> {

        public InboxMessageAdapter(Context context, ArrayList<InboxMessageModel> inboxMessages) {
            super(context, 0, inboxMessages);
        }

        /**
         * Caches one row's views in that row's tag. buttonContainer starts as null and is created
         * only the first time the row shows a matching message.
         */
        class InboxMessageViewHolder {
            LinearLayout layout;
            LinearLayout buttonContainer;
            TextView titleTextView;
            TextView dateTextView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final InboxMessageModel inboxMessage = getItem(position);
            InboxMessageViewHolder viewHolder;
            if (convertView == null) {
                convertView = InboxActivity.this.getLayoutInflater().inflate(R.layout.li_inbox_message, parent, false);
                viewHolder = new InboxMessageViewHolder();
                viewHolder.layout = convertView.findViewById(R.id.li_inbox_message_layout);
                viewHolder.titleTextView = convertView.findViewById(R.id.li_inbox_message_title_text_view);
                viewHolder.dateTextView = convertView.findViewById(R.id.li_inbox_message_date_text_view);
                convertView.setTag(viewHolder);
            } else {
                // A reused row brings back its holder, including any button container added while
                // it showed an earlier message.
                viewHolder = (InboxMessageViewHolder)convertView.getTag();
            }

            // Clear existing buttons
            if (viewHolder.buttonContainer != null) {
                viewHolder.buttonContainer.removeAllViews();
                viewHolder.buttonContainer.setVisibility(View.GONE);
            }
            
            // Check message content and show buttons accordingly
            viewHolder.titleTextView.setText(inboxMessage.getTitle());
            // Title and date are set on every bind, before the button logic, so a recycled row
            // always shows the current message's text.
            viewHolder.dateTextView.setText(CommonUtils.formatDisplayDate(inboxMessage.getCreatedDateTime()));

            // The phrase checks run in order, so a title that contains both this phrase and a
            // reminder phrase gets the two-button layout.
            if (inboxMessage.getTitle() != null &&
                    inboxMessage.getTitle().contains("Pengajuan Klaim Telah Diterima")) {
                // Create button container if it doesn't exist
                if (viewHolder.buttonContainer == null) {
                    // Created once per row and appended after the row layout's existing children.
                    // The holder keeps it, so the same container is reused when the row is
                    // recycled.
                    viewHolder.buttonContainer = new LinearLayout(getContext());
                    viewHolder.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    viewHolder.buttonContainer.setLayoutParams(containerParams);
                    viewHolder.buttonContainer.setGravity(Gravity.CENTER);
                    viewHolder.layout.addView(viewHolder.buttonContainer);
                }

                viewHolder.buttonContainer.setVisibility(View.VISIBLE);

                // Calculate spacing in pixels
                int marginEnd = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 
                    8, 
                    getResources().getDisplayMetrics()
                );

                // Track Status Button
                MaterialButton trackButton = createActionButton(
                    "Lacak Status Klaim",
                    R.color.zurich_blue,
                    "trackButton"
                );
                // Width 0 with weight 1 on both buttons splits the container's width equally
                // between them.
                LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
                );
                // Each button takes half of the 8dp gap on its inner side. At density 2.0, 8dp is
                // 16 px, so each side gets 8 px and the buttons sit 16 px apart. The (int) cast
                // truncates: at density 1.3, 10.4 px becomes 10, and each side gets 5.
                trackParams.setMarginEnd(marginEnd / 2);
                trackButton.setLayoutParams(trackParams);

                // Rate Button
                MaterialButton rateButton = createActionButton(
                    "Beri Rating",
                    R.color.zurich_blue,
                    "rateButton"
                );
                LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
                );
                // The start margin mirrors the track button's end margin, so the gap sits centered
                // between the two buttons.
                rateParams.setMarginStart(marginEnd / 2);
                rateButton.setLayoutParams(rateParams);

                // Add click handlers
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Launch ClaimHistoryActivity
                        Intent intent = new Intent(InboxActivity.this, ClaimHistoryActivity.class);
                        startActivity(intent);
                    }
                });

                rateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String packageName = getPackageName();
                        try {
                            // First try: store page opened in the Google Play app
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Limiting the intent to the Google Play app's package makes
                            // startActivity throw ActivityNotFoundException when that app is
                            // absent, which leads to the fallback below.
                            intent.setPackage("com.android.vending"); // Target Google Play
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(intent);
                            
                        } catch (ActivityNotFoundException e1) {
                            // Same store URL without a package, so any app that handles web links
                            // can open it.
                            try {
                                // Second try: Generic Play Store web intent
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                            } catch (ActivityNotFoundException e2) {
                                // Show error using DialogUtils
                                DialogUtils.showErrorDialog(
                                    InboxActivity.this,
                                    "Tidak dapat membuka Google Play",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Redirect to main page
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            // If MainActivity is already in the task,
                                            // FLAG_ACTIVITY_CLEAR_TOP finishes every activity
                                            // above it, this inbox included.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                                );
                            }
                        }
                    }
                });

                // Add buttons to container
                viewHolder.buttonContainer.addView(trackButton);
                viewHolder.buttonContainer.addView(rateButton);
            } else if (inboxMessage.getTitle() != null &&
                    (inboxMessage.getTitle().contains("Segera Lengkapi Dokumen Klaim Anda") ||
                     inboxMessage.getTitle().contains("Lengkapi Dokumen Klaim Anda"))) {
                // Document reminder messages get ONLY the Lacak Status Klaim button
                
                // Create button container if it doesn't exist
                if (viewHolder.buttonContainer == null) {
                    // Same one-time creation as in the two-button branch. A container built here
                    // is reused by either branch when the row is recycled.
                    viewHolder.buttonContainer = new LinearLayout(getContext());
                    viewHolder.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    viewHolder.buttonContainer.setLayoutParams(containerParams);
                    viewHolder.buttonContainer.setGravity(Gravity.CENTER);
                    viewHolder.layout.addView(viewHolder.buttonContainer);
                }

                viewHolder.buttonContainer.setVisibility(View.VISIBLE);

                // Calculate spacing in pixels
                int marginEnd = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 
                    8, 
                    getResources().getDisplayMetrics()
                );

                // Track Status Button ONLY (no Rate button)
                MaterialButton trackButton = createActionButton(
                    "Lacak Status Klaim",
                    R.color.zurich_blue,
                    "trackButton"
                );
                // With weight 1 and no sibling, the button fills the container's width, less the
                // half-gap end margin kept from the two-button layout.
                LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
                );
                trackParams.setMarginEnd(marginEnd / 2);
                trackButton.setLayoutParams(trackParams);

                // Add click handler
                trackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Launch ClaimHistoryActivity
                        Intent intent = new Intent(InboxActivity.this, ClaimHistoryActivity.class);
                        startActivity(intent);
                    }
                });

                // Add only track button to container
                viewHolder.buttonContainer.addView(trackButton);
            }
            
            return convertView;
        }

        /**
         * Builds one button in the outlined Material style, filled with the given color and
         * carrying the given string as its view tag. Both phrase branches use it.
         */
        private MaterialButton createActionButton(String text, int colorResId, String tag) {
            MaterialButton button = new MaterialButton(
                getContext(), 
                null, 
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            );

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            
            // Convert dp to pixels for margins
            int marginTop = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                6,
                getResources().getDisplayMetrics()
            );
            // 6dp converted to pixels for the current display density.
            buttonParams.topMargin = marginTop;
            
            button.setLayoutParams(buttonParams);
            button.setText(text);
            button.setAllCaps(false);
            button.setGravity(Gravity.CENTER);

            // Set rounded corners
            button.setCornerRadius(
                (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50,
                    getResources().getDisplayMetrics()
                )
            );

            // Set colors
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.zurich_white));
            // Background tint and stroke use the same color, so the outlined style shows as a
            // filled button with white text.
            button.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(getContext(), colorResId)
            ));
            button.setStrokeColor(ColorStateList.valueOf(
                ContextCompat.getColor(getContext(), colorResId)
            ));

            // A 48dp minimum height, converted to pixels for the current display density.
            button.setMinHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                48,
                getResources().getDisplayMetrics()
            ));

            button.setTag(tag);
            return button;
        }
    }
}
