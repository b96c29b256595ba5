/*
 * Shows the first welcome page and reports a tap on its start button to the host activity as index
 * 0. The host is captured as the listener in onAttach and dropped in onDetach, so a tap reaches it
 * only while the fragment is attached.
 */
package com.talmezo.cdiengage.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmezo.cdiengage.R;

/**
 * First page of the welcome flow. Its button sends 0, which moves the pager on to the
 * environment page.
 */
public class WelcomeFragment extends Fragment {

    /**
     * Set only between onAttach and onDetach and null outside that window, which is why the click
     * handler checks it.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);
        v.findViewById(R.id.welcome_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that arrives after detaching finds no listener and is ignored.
                if (mListener != null) {
                    mListener.onFragmentInteraction(0);
                }
            }
        });
        return v;
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    /**
     * Implemented by the host activity, where the index tells which page action was taken; this
     * fragment sends only 0.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int index);
    }
}
