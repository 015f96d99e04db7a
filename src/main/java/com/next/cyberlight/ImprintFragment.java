/*
 * Inflates the imprint page layout as this fragment's view; attachToRoot is false because the
 * fragment manager adds the returned view to its container itself.
 */
package com.next.cyberlight;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The imprint page, shown by MainActivity in fragmentFrame over the screen.
 */
public class ImprintFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_imprint, container, false);
    }
}
