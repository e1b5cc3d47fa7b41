/*
 * Shows the screen that appears after a failed search and lets the user leave it, retry the image
 * search, or switch to text, voice or barcode search. onCreateView inflates the layout and sends
 * every button and label to the fragment's single onClick, which picks the action from the clicked
 * view's id and acts on the host activity.
 */
package ru.sylalio.library.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.sylalio.library.R;
import ru.sylalio.library.view.activity.search.BarCodeSearchActivity;
import ru.sylalio.library.view.activity.search.ImageSearchActivity;
import ru.sylalio.library.view.activity.search.TextSearchActivity;
import ru.sylalio.library.view.activity.search.VoiceSearchActivity;

public class SearchErrorFragment extends Fragment implements View.OnClickListener {

    /**
     * Intent extra key that TextSearchActivity receives when it is opened from this screen; the
     * value is the string "true", not a boolean.
     */
    public static final String PARAM_STARTS_FROM_SEARCH_ERROR_FRAGMENT = "param_search_error";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_error, container, false);

        view.findViewById(R.id.close_btn).setOnClickListener(this);
        view.findViewById(R.id.retake_btn).setOnClickListener(this);
        // Each search type has both a button and a label bound here, and onClick treats the two
        // ids of a pair alike.
        view.findViewById(R.id.search_text_btn).setOnClickListener(this);
        view.findViewById(R.id.search_text_textView).setOnClickListener(this);
        view.findViewById(R.id.search_barcode_btn).setOnClickListener(this);
        view.findViewById(R.id.search_barcode_textView).setOnClickListener(this);
        view.findViewById(R.id.search_voice_btn).setOnClickListener(this);
        view.findViewById(R.id.search_voice_textView).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the fragment has been detached are ignored, because every
        // branch needs the host activity.
        if (getActivity() == null) return;
        // Library R.id values are not constant, so if-chains are used instead of switch
        int id = view.getId();
        if (id == R.id.close_btn) {
            getActivity().finish();
        } else if (id == R.id.retake_btn) {
            // Inside an image search activity the camera is restarted in place. From any other
            // host a new ImageSearchActivity is launched and the current activity stays open,
            // unlike the other search branches, which finish it.
            if (getActivity() instanceof ImageSearchActivity) {
                ImageSearchActivity imageSearchActivity = (ImageSearchActivity) getActivity();
                imageSearchActivity.startCameraActivity();
            } else {
                getActivity().startActivity(new Intent(getActivity(), ImageSearchActivity.class));
            }
        } else if (id == R.id.search_text_btn || id == R.id.search_text_textView) {
            Intent textSearch = new Intent(getActivity(), TextSearchActivity.class);
            textSearch.putExtra(PARAM_STARTS_FROM_SEARCH_ERROR_FRAGMENT, "true");
            getActivity().startActivity(textSearch);
            getActivity().finish();
        } else if (id == R.id.search_voice_btn || id == R.id.search_voice_textView) {
            getActivity().startActivity(new Intent(getActivity(), VoiceSearchActivity.class));
            getActivity().finish();
        } else if (id == R.id.search_barcode_btn || id == R.id.search_barcode_textView) {
            getActivity().startActivity(new Intent(getActivity(), BarCodeSearchActivity.class));
            getActivity().finish();
        }
    }
}
