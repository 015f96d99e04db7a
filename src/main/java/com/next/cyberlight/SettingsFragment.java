/*
 * Builds the settings screen. After the first layout the four round buttons get one shared size,
 * and text rows either open panels through the host activity or carry links through setLink. The
 * other-apps list is fetched as JSON on a background task when the view is created and again when
 * its panel is opened empty. The entry whose id equals this app's package name is left out. The
 * other-apps panel and the contact panel never stay open together, because opening either one
 * hides the other.
 */
package com.next.cyberlight;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {

    final private static String TAG = SettingsFragment.class.getCanonicalName();
    private ImageButton twitterImageButton;
    private ImageButton facebookImageButton;
    private ImageButton gPlusImageButton;
    private ImageButton homeImageButton;
    /**
     * Shared player from the application object. Its enabled state is the one the main screen's
     * tone button switches.
     */
    private SoundPlayer mSoundPlayer;
    /**
     * Filled only by loadOtherApps. An empty panel means no list has been loaded yet or the last
     * load failed.
     */
    private LinearLayout otherAppsLinearLayout;
    private View contactView;
    /**
     * Compared with each entry's id so this app does not list itself.
     */
    private String packageName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mSoundPlayer = ((CyberlightApplication) getContext().getApplicationContext()).getSoundPlayer();
        this.packageName = getContext().getApplicationContext().getPackageName();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        this.twitterImageButton = (ImageButton) rootView.findViewById(R.id.twitterImageButton);
        this.facebookImageButton = (ImageButton) rootView.findViewById(R.id.facebookImageButton);
        this.gPlusImageButton = (ImageButton) rootView.findViewById(R.id.gPlusImageButton);
        this.homeImageButton = (ImageButton) rootView.findViewById(R.id.homeImageButton);
        this.homeImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click plays before the settings view closes, through the host activity.
                mSoundPlayer.play(R.raw.click);
                ((MainActivity) SettingsFragment.this.getActivity()).closeSettingsView();
            }
        });
        // Runs only on the first layout pass, because it removes itself, and then gives all four
        // buttons the same size through ComponentAligner.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                ComponentAligner componentAligner = new ComponentAligner(rootView);
                View[] views = new View[]{SettingsFragment.this.twitterImageButton, SettingsFragment.this.facebookImageButton, SettingsFragment.this.gPlusImageButton, SettingsFragment.this.homeImageButton};
                for (View view : views) {
                    componentAligner.resizeView(view, 173, 195);
                }
            }
        });
        View aboutTextView = rootView.findViewById(R.id.aboutTextView);
        aboutTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openAboutFragment();
            }
        });
        View imprintTextView = rootView.findViewById(R.id.imprintTextView);
        imprintTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openImprintFragment();
            }
        });
        View privacyPolicyTextView = rootView.findViewById(R.id.privacyPolicyTextView);
        setLink(privacyPolicyTextView, "https://vendor.example/privacy-policy");
        this.otherAppsLinearLayout = (LinearLayout) rootView.findViewById(R.id.otherAppsLinearLayout);
        View otherAppsTextView = rootView.findViewById(R.id.otherAppsTextView);
        otherAppsTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isShown() also checks ancestors, so it is read again after the change.
                otherAppsLinearLayout.setVisibility(otherAppsLinearLayout.isShown() ? View.GONE : View.VISIBLE);
                if (otherAppsLinearLayout.isShown()) {
                    // The panel is also empty while the first load is still running. A second task
                    // then starts, and because onPostExecute clears the panel first, the task that
                    // finishes last decides the rows.
                    if (otherAppsLinearLayout.getChildCount() == 0) {
                        loadOtherApps();
                    }
                    // Closing the contact view keeps a single panel open.
                    if (contactView.isShown()) {
                        contactView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Started when the view is created, so the list is usually ready before the panel is first
        // opened.
        loadOtherApps();
        View rateAppTextView = rootView.findViewById(R.id.rateAppTextView);
        setLink(rateAppTextView, "https://play.google.com/store/apps/details?id=com.next.cyberlight");
        this.contactView = rootView.findViewById(R.id.contactView);
        View contactTextView = rootView.findViewById(R.id.contactTextView);
        contactTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                contactView.setVisibility(contactView.isShown() ? View.GONE : View.VISIBLE);
                // The same rule the other way round: opening contact closes the other-apps panel.
                if (contactView.isShown() && otherAppsLinearLayout.isShown()) {
                    otherAppsLinearLayout.setVisibility(View.GONE);
                }
            }
        });
        return rootView;
    }

    /**
     * Fetches a JSON array of apps on a worker thread, then builds one row per app on the main
     * thread. Any network or parse failure yields null and an empty panel.
     */
    private void loadOtherApps() {
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... params) {
                String url = "https://vendor.example/mobile-application-list.json";
                JSONArray result = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode sends the request and waits for the status.
                    int status = conn.getResponseCode();
                    boolean redirect = false;
                    // Only 301, 302 and 303 count as redirects here. A 307, for instance, falls
                    // through to the range check below and ends the load as an error.
                    if (status != HttpURLConnection.HTTP_OK) {
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
                            redirect = true;
                        }
                    }
                    // Follow a single redirect
                    if (redirect) {
                        url = conn.getHeaderField("Location");
                        // A missing Location header becomes an empty string, and new URL then
                        // throws MalformedURLException, which is an IOException and so is caught
                        // below.
                        URL redirectUrl = new URL(url == null ? "" : url);
                        // Only an https target is followed. Any other scheme ends the load with an
                        // error.
                        if (!"https".equalsIgnoreCase(redirectUrl.getProtocol())) {
                            throw new IOException("Unsupported redirect : " + url);
                        }
                        conn.disconnect();
                        conn = (HttpURLConnection) redirectUrl.openConnection();
                        status = conn.getResponseCode();
                    }
                    // Accepts 200 through 206. A second redirect answer after following the first
                    // fails here, so at most one hop is taken.
                    if (status < HttpURLConnection.HTTP_OK || status > HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("HTTP response : " + status + " " + conn.getResponseMessage());
                    }
                    // Lines are joined without their breaks. This does not change the JSON,
                    // because a line break is only whitespace between tokens and cannot appear raw
                    // inside a string.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                    reader.close();
                    // Throws JSONException when the body is not a JSON array, which leaves result
                    // null.
                    result = new JSONArray(sb.toString());
                } catch (IOException | JSONException e) {
                    // Errors are only printed. The null result makes onPostExecute show an empty
                    // panel.
                    e.printStackTrace();
                } finally {
                    // Closes the stream and socket on every path, errors included.
                    if (conn != null)
                        conn.disconnect();
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                // Cleared first so a repeated load does not duplicate rows. A failed load (null
                // result) leaves the panel empty, and a fragment that has left its activity
                // (no context) drops the list.
                otherAppsLinearLayout.removeAllViews();
                if (result != null && getContext() != null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jsonObject = result.optJSONObject(i);
                        // optString returns an empty string for a missing key, so an entry without
                        // an id is still shown.
                        String id = jsonObject.optString("id");
                        if (!packageName.equals(id)) {
                            String name = jsonObject.optString("name");
                            String link = jsonObject.optString("link");
                            String logo = jsonObject.optString("logo");
                            // Inflated with no parent. The row gets its layout params when addView
                            // adds it to the panel.
                            View v = inflater.inflate(R.layout.other_apps_item_layout, null);
                            TextView textView = (TextView) v.findViewById(R.id.textView);
                            textView.setText(name);
                            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                            // Picasso loads the logo in the background and scales it to fit the
                            // image view with a center crop.
                            Picasso.with(getContext()).load(logo).fit().centerCrop().into(imageView);
                            setLink(v, link);
                            otherAppsLinearLayout.addView(v);
                        }
                    }
                }
            }
        }.execute();
    }
}
