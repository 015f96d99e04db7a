/*
 * Gives subclasses setLink, which sets a view's click listener to one that starts an ACTION_VIEW
 * intent for the URL. The URL is parsed only at click time, and any earlier click listener on the
 * view is replaced.
 */
package com.next.cyberlight;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Fragment that can turn any of its views into a link.
 */
public class BaseFragment extends Fragment {

    /**
     * A click on the view opens the URL in a browser.
     */
    protected void setLink(View view, final String url) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
