package com.solsarel.autocillin;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.classes.VersionUtils;
import com.solsarel.autocillin.models.BannerModel;
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.solsarel.autocillin.models.InboxMessageModel;
import com.solsarel.autocillin.models.NewsModel;
import com.solsarel.autocillin.models.ReminderModel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The home screen and the launcher: banners, the roadside help, claim and care buttons, the
 * latest news, a left sidebar with the account and its links, and a right sidebar with the
 * latest inbox messages and news. It loads the stored state first and refreshes the sidebars when
 * a sign-in is broadcast as "SignedIn" or it comes back to the front.
 */
public class MainActivity extends AppCompatActivity {
    private static final int SIDEBAR_ITEMS = 5;

    private DrawerLayout drawerLayout;
    private ImageView rightSidebarImageView;
    private TextView welcomeTextView;
    private TextView nameTextView;
    private TextView changePasswordTextView;
    private TextView signOutTextView;
    private SwipeRefreshLayout rightSidebarSwipeRefreshLayout;
    private ProgressBar sidebarInboxProgressBar;
    private TextView sidebarInboxSignInTextView;
    private LinearLayout sidebarInboxContainer;
    private TextView sidebarInboxViewAllTextView;
    private ProgressBar sidebarNewsProgressBar;
    private LinearLayout sidebarNewsContainer;
    private ViewPager bannerViewPager;
    private TabLayout bannerTabLayout;
    private ProgressBar bannerProgressBar;
    private RecyclerView newsRecyclerView;

    private final ArrayList<BannerModel> banners = new ArrayList<>();
    private final ArrayList<NewsModel> news = new ArrayList<>();

    private final BroadcastReceiver signedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAccount();
            refreshSidebarInbox();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreManager.getManager().load(this);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.main);
        rightSidebarImageView = findViewById(R.id.main_right_sidebar_image_view);
        welcomeTextView = findViewById(R.id.welcome_textview);
        nameTextView = findViewById(R.id.sidebar_name_text_view);
        changePasswordTextView = findViewById(R.id.sidebar_change_password_text_view);
        signOutTextView = findViewById(R.id.sidebar_sign_out_text_view);
        rightSidebarSwipeRefreshLayout = findViewById(R.id.right_sidebar_swipe_refresh_layout);
        sidebarInboxProgressBar = findViewById(R.id.sidebar_inbox_progress_bar);
        sidebarInboxSignInTextView = findViewById(R.id.sidebar_inbox_sign_in_text_view);
        sidebarInboxContainer = findViewById(R.id.sidebar_inbox_container_linear_layout);
        sidebarInboxViewAllTextView = findViewById(R.id.sidebar_inbox_view_all_text_view);
        sidebarNewsProgressBar = findViewById(R.id.sidebar_news_progress_bar);
        sidebarNewsContainer = findViewById(R.id.sidebar_news_container_linear_layout);
        bannerViewPager = findViewById(R.id.view_pager_banner);
        bannerTabLayout = findViewById(R.id.tab_banner);
        bannerProgressBar = findViewById(R.id.banner_progress_bar);
        newsRecyclerView = findViewById(R.id.rv_news);

        findViewById(R.id.main_left_sidebar_image_view).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        rightSidebarImageView.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.END));

        link(R.id.main_roadside_assistance_button, PanicActivity.class);
        link(R.id.main_claim_button, AddClaimProfileActivity.class);
        link(R.id.main_zurich_care_button, EmergencyContactActivity.class);

        link(R.id.sidebar_my_policy_text_view, MyPolicyActivity.class);
        link(R.id.sidebar_autocillin_garage_text_view, PlacesActivity.class);
        findViewById(R.id.sidebar_claim_tracking_text_view).setOnClickListener(v -> startActivity(new Intent(this,
                StoreManager.getManager().getAccessToken().equals("") ? ClaimTrackingActivity.class : ClaimHistoryActivity.class)));
        link(R.id.sidebar_change_password_text_view, ChangePasswordActivity.class);
        linkAbout(R.id.sidebar_user_guideline_text_view, "userGuideline");
        linkAbout(R.id.sidebar_about_text_view, "about");
        linkAbout(R.id.sidebar_privacy_text_view, "privacyPolicy");
        linkAbout(R.id.sidebar_terms_text_view, "termCondition");
        link(R.id.sidebar_news_view_all_text_view, NewsActivity.class);
        link(R.id.see_all_textview, NewsActivity.class);
        link(R.id.sidebar_inbox_sign_in_text_view, SignInActivity.class);
        link(R.id.sidebar_inbox_view_all_text_view, InboxActivity.class);
        findViewById(R.id.sidebar_avatar_profile_relative_layout).setOnClickListener(v -> {
            if (StoreManager.getManager().getAccount() == null) startActivity(new Intent(this, SignInActivity.class));
        });
        signOutTextView.setOnClickListener(v -> signOut());

        rightSidebarSwipeRefreshLayout.setOnRefreshListener(() -> {
            refreshSidebarInbox();
            fetchNews();
        });

        newsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        newsRecyclerView.setAdapter(new HomeNewsAdapter());
        bannerViewPager.setAdapter(new BannerAdapter());
        bannerTabLayout.setupWithViewPager(bannerViewPager);

        LocalBroadcastManager.getInstance(this).registerReceiver(signedInReceiver, new IntentFilter("SignedIn"));

        refreshAccount();
        refreshSidebarInbox();
        fetchBanners();
        fetchNews();
        checkVersion();
        showReminder(getIntent());
        showWalkthroughOnFirstStart();
    }

    /** Back in front: the account stored meanwhile (e.g. by a sign-up, which broadcasts nothing) is shown. */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshAccount();
        if (sidebarInboxSignInTextView.getVisibility() == View.VISIBLE) refreshSidebarInbox();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showReminder(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signedInReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else if (drawerLayout.isDrawerOpen(GravityCompat.END)) drawerLayout.closeDrawer(GravityCompat.END);
        else super.onBackPressed();
    }

    private void link(int viewId, final Class<?> activity) {
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(this, activity)));
    }

    /** The home's and the left sidebar's reminder entries (android:onClick in their layouts). */
    public void openReminders(View view) {
        startActivity(new Intent(this, ReminderActivity.class));
    }

    private void linkAbout(int viewId, final String type) {
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(this, AboutAutocillinActivity.class).putExtra("type", type)));
    }

    private void refreshAccount() {
        CustomerAccountModel account = StoreManager.getManager().getAccount();
        boolean signedIn = account != null && !StoreManager.getManager().getAccessToken().equals("");
        nameTextView.setText(signedIn ? account.getName() : getString(R.string.sidebar_sign_in));
        welcomeTextView.setText(signedIn ? "Halo, " + account.getName() : "Selamat datang");
        changePasswordTextView.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        signOutTextView.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    private void signOut() {
        StoreManager.getManager().setAccessToken("");
        StoreManager.getManager().setRefreshToken("");
        StoreManager.getManager().setExpires(0);
        StoreManager.getManager().setAccount(null);
        StoreManager.getManager().save(this);
        drawerLayout.closeDrawer(GravityCompat.START);
        refreshAccount();
        refreshSidebarInbox();
        Toast.makeText(this, "Anda sudah keluar", Toast.LENGTH_SHORT).show();
    }

    private boolean isOK(Exception e, Response<String> response) {
        return e == null && response.getHeaders().code() == 200
                && response.getHeaders().getHeaders().get("Content-Type").contains("application/json");
    }

    /**
     * The latest inbox messages of the signed-in account, each marked until it is opened; signed
     * out, a link to sign in instead.
     */
    private void refreshSidebarInbox() {
        sidebarInboxContainer.removeAllViews();
        boolean signedIn = !StoreManager.getManager().getAccessToken().equals("");
        sidebarInboxSignInTextView.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        sidebarInboxViewAllTextView.setVisibility(View.GONE);
        rightSidebarImageView.setImageResource(R.drawable.nav_bar_inbox_icon);
        if (!signedIn) {
            rightSidebarSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        sidebarInboxProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> query = new HashMap<>();
        query.put("limit", String.valueOf(SIDEBAR_ITEMS));
        query.put("offset", "0");
        APIClient.getClient().getAccountInboxMessages(this, query, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                sidebarInboxProgressBar.setVisibility(View.GONE);
                rightSidebarSwipeRefreshLayout.setRefreshing(false);
                if (!isOK(e, response)) return;
                List<InboxMessageModel> messages = StoreManager.getManager().getGson().fromJson(response.getResult(),
                        new TypeToken<List<InboxMessageModel>>() {}.getType());
                boolean unread = false;
                for (final InboxMessageModel message : messages) {
                    boolean read = StoreManager.getManager().getReadInboxMessageIds().contains(message.getId());
                    unread |= !read;
                    View row = addSidebarRow(sidebarInboxContainer, R.layout.li_sidebar_inbox_message, R.id.sidebar_inbox_message_title_text_view,
                            R.id.sidebar_inbox_message_date_text_view, R.id.sidebar_inbox_message_unread_view,
                            message.getTitle(), message.getCreatedDateTime(), read);
                    row.setOnClickListener(v -> {
                        markRead(StoreManager.getManager().getReadInboxMessageIds(), message.getId());
                        refreshSidebarInbox();
                        startActivity(new Intent(MainActivity.this, InboxActivity.class));
                    });
                }
                sidebarInboxViewAllTextView.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
                rightSidebarImageView.setImageResource(unread ? R.drawable.nav_bar_inbox_new_icon : R.drawable.nav_bar_inbox_icon);
            }
        });
    }

    /** News for the home list and the right sidebar, newest first. */
    private void fetchNews() {
        sidebarNewsProgressBar.setVisibility(View.VISIBLE);
        APIClient.getClient().getNews(this, new HashMap<String, String>(), new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                sidebarNewsProgressBar.setVisibility(View.GONE);
                rightSidebarSwipeRefreshLayout.setRefreshing(false);
                if (!isOK(e, response)) return;
                news.clear();
                news.addAll(StoreManager.getManager().getGson().<List<NewsModel>>fromJson(response.getResult(),
                        new TypeToken<List<NewsModel>>() {}.getType()));
                newsRecyclerView.getAdapter().notifyDataSetChanged();
                showSidebarNews();
            }
        });
    }

    private void showSidebarNews() {
        sidebarNewsContainer.removeAllViews();
        for (final NewsModel item : news.subList(0, Math.min(SIDEBAR_ITEMS, news.size()))) {
            boolean read = StoreManager.getManager().getReadNewsIds().contains(item.getId());
            View row = addSidebarRow(sidebarNewsContainer, R.layout.li_sidebar_news, R.id.sidebar_news_title_text_view,
                    R.id.sidebar_news_date_text_view, R.id.sidebar_news_unread_view, item.getTitle(), item.getPublishedDateTime(), read);
            row.setOnClickListener(v -> openNews(item));
        }
    }

    private View addSidebarRow(LinearLayout container, int layout, int titleId, int dateId, int unreadId, String title, java.util.Date date, boolean read) {
        View row = getLayoutInflater().inflate(layout, container, false);
        ((TextView) row.findViewById(titleId)).setText(title);
        ((TextView) row.findViewById(dateId)).setText(CommonUtils.formatDisplayDate(date));
        row.findViewById(unreadId).setVisibility(read ? View.INVISIBLE : View.VISIBLE);
        container.addView(row);
        return row;
    }

    private void markRead(ArrayList<Integer> readIds, int id) {
        if (!readIds.contains(id)) readIds.add(id);
        StoreManager.getManager().save(this);
    }

    private void openNews(NewsModel item) {
        markRead(StoreManager.getManager().getReadNewsIds(), item.getId());
        showSidebarNews();
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("news", StoreManager.getManager().getGson().toJson(item));
        startActivity(intent);
    }

    private void fetchBanners() {
        APIClient.getClient().getBanners(this, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                bannerProgressBar.setVisibility(View.GONE);
                if (!isOK(e, response)) return;
                banners.clear();
                banners.addAll(StoreManager.getManager().getGson().<List<BannerModel>>fromJson(response.getResult(),
                        new TypeToken<List<BannerModel>>() {}.getType()));
                bannerViewPager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks the server for the oldest version it still serves; an older app is asked to update.
     */
    private void checkVersion() {
        APIClient.getClient().getSettings(this, new HashMap<String, String>(), new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                if (!isOK(e, response)) return;
                try {
                    JSONObject settings = new JSONObject(response.getResult());
                    if (!VersionUtils.isVersionSupported(MainActivity.this, settings.getString("minimumVersion"),
                            settings.optString("minimumBuildNumber", "0"))) {
                        showNewVersionDialog();
                    }
                } catch (JSONException ignored) {
                    // no version information: nothing to ask
                }
            }
        });
    }

    private void showNewVersionDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_new_version_app, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).show();
        view.findViewById(R.id.update_button).setOnClickListener(v -> {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
            } catch (ActivityNotFoundException notFound) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        view.findViewById(R.id.later_button).setOnClickListener(v -> dialog.dismiss());
    }

    /** A tapped expiry notification brings its reminder here as JSON. */
    private void showReminder(Intent intent) {
        String reminderJson = intent.getStringExtra("reminder");
        if (reminderJson == null) return;
        ReminderModel reminder = StoreManager.getManager().getGson().fromJson(reminderJson, ReminderModel.class);
        DialogUtils.showDialog(this, getString(R.string.sidebar_reminder), "Masa berlaku " + reminder.getType()
                + " berakhir pada tanggal " + CommonUtils.formatDisplayDate(reminder.getExpiredDate()) + ".", null);
    }

    /** The coach marks over the home targets, once. */
    private void showWalkthroughOnFirstStart() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences.getBoolean("walkthroughShown", false)) return;
        drawerLayout.post(() -> {
            View[] targets = {findViewById(R.id.main_left_sidebar_image_view), rightSidebarImageView,
                    findViewById(R.id.main_roadside_assistance_button), findViewById(R.id.main_claim_button),
                    findViewById(R.id.main_zurich_care_button), newsRecyclerView};
            WalkthroughDialog.show(this, targets, new WalkthroughDialog.OnWalkthroughListener() {
                @Override
                public void onWalkthroughClosed() {
                    preferences.edit().putBoolean("walkthroughShown", true).apply();
                }

                @Override
                public void onWalkthroughComplete() {
                    preferences.edit().putBoolean("walkthroughShown", true).apply();
                }
            });
        });
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.li_home_banner, container, false);
            final ProgressBar progressBar = page.findViewById(R.id.li_banner_thumbnail_progress_bar);
            ImageView imageView = page.findViewById(R.id.li_banner_thumbnail_image_view);
            imageView.setContentDescription(banners.get(position).getTitle());
            Ion.with(imageView).load(banners.get(position).getImageUrl()).setCallback((e, result) -> progressBar.setVisibility(View.GONE));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    private class HomeNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.li_home_news, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final NewsModel item = news.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.li_news_title_text_view)).setText(item.getTitle());
            ((TextView) row.findViewById(R.id.li_news_date_text_view)).setText(CommonUtils.formatDisplayDate(item.getPublishedDateTime()));
            final ProgressBar progressBar = row.findViewById(R.id.li_news_thumbnail_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            Ion.with((ImageView) row.findViewById(R.id.li_news_thumbnail_image_view)).load(item.getThumbnailImageUrl())
                    .setCallback((e, result) -> progressBar.setVisibility(View.GONE));
            row.setOnClickListener(v -> openNews(item));
        }

        @Override
        public int getItemCount() {
            return news.size();
        }
    }
}
