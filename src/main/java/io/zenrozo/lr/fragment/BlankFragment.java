package io.zenrozo.lr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import b.b.e.a.f_2;

import io.zenrozo.lr.R;

/**
 * Screen that only inflates fragment_blank. The host must implement the empty
 * OnFragmentInteractionListener interface, or attaching throws a RuntimeException.
 */
public class BlankFragment extends f_2 {

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void Q() {
        super.Q();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        if (k() != null) {
            String mParam1 = k().getString("param1");
            String mParam2 = k().getString("param2");
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Only the type check matters; the cast result is not kept.
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
