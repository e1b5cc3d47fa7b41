/*
 * Shows an error screen made of a header string resource and a description format resource filled
 * with string arguments. newInstance stores these under the keys "h", "d" and "a", and
 * onCreateView reads them back with the same keys.
 */
package ru.sylalio.library.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.sylalio.library.R;

public class ErrorFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        // The arguments must come from newInstance; if no arguments were set, getArguments()
        // returns null and the next lines fail.
        Bundle bundle = getArguments();
        ((TextView) view.findViewById(R.id.errorHeader)).setText(bundle.getInt("h"));
        ((TextView) view.findViewById(R.id.errorDesc)).setText(
                getResources().getString(bundle.getInt("d"), (Object[])bundle.getStringArray("a")));
        return view;
    }

    /**
     * The varargs become the format arguments for the description resource. For example, (header,
     * desc, "5") fills the first placeholder with "5".
     */
    public static ErrorFragment newInstance(int header, int desc, String ... args) {
        Bundle bundle = new Bundle();
        bundle.putInt("h", header);
        bundle.putInt("d", desc);
        bundle.putStringArray("a", args);
        ErrorFragment errorFragment = new ErrorFragment();
        errorFragment.setArguments(bundle);
        return errorFragment;
    }
}
