/*
 * Base fragment that tells an optional listener each time it resumes, meaning each time it becomes
 * visible again.
 */
package ru.sylalio.library.view.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    private OnFragmentShownListener onFragmentShownListener;

    public BaseFragment setOnFragmentShownListener (OnFragmentShownListener onFragmentShownListener) {
        this.onFragmentShownListener = onFragmentShownListener;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after super.onResume(), so the fragment is already resumed when notified.
        if (onFragmentShownListener != null) onFragmentShownListener.onFragmentShown();
    }

    public interface OnFragmentShownListener {
        void onFragmentShown ();
    }
}
