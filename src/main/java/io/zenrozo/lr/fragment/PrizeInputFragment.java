/*
 * Dialog that collects prize details in one of two modes, chosen by the "flag" argument. Mode 0
 * asks for a single number, and any other mode asks for two text fields. onCreate reads the mode
 * before onCreateView builds the form and before onStart sizes the window, so both of those depend
 * on it. On confirm the dialog passes itself, the mode and the EditText widgets to the host, which
 * onAttach requires to implement the listener. Reading the text and dismissing the dialog are left
 * to the host.
 */
package io.zenrozo.lr.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DeviceInfo;

import io.zenrozo.base.fragment.BaseDialogFragment;
import io.zenrozo.lr.R;

public class PrizeInputFragment extends BaseDialogFragment {
    public interface OnFragmentInteractionListener {
        /**
         * inputSecond is null in mode 0, since only one field is used there.
         */
        void onInputConfirm(DialogFragment fragment, int mode, EditText input, EditText inputSecond);
    }

    public OnFragmentInteractionListener listener;
    /**
     * Stays 0, the number form, when there are no arguments.
     */
    public int mode = 0;

    public static PrizeInputFragment newInstance(int mode) {
        PrizeInputFragment fragment = new PrizeInputFragment();
        Bundle args = new Bundle();
        args.putInt("flag", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // A transparent window background, so that only the inflated layout's own background
        // shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        // A fixed 320dp width. The two-field form gets 360dp of height instead of 320dp to make
        // room for the extra field.
        params.width = DeviceInfo.dpToPx(getActivity(), 320);
        params.height = DeviceInfo.dpToPx(getActivity(), mode == 0 ? 320 : 360);
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prize_input, container, false);
        TextView title = findView(view, R.id.title);
        TextView description = findView(view, R.id.description);
        EditText input = findView(view, R.id.input);
        Button ok = findView(view, R.id.confirm);

        if (mode == 0) {
            title.setText(R.string.prize_result_input_title);
            description.setText(R.string.prize_result_input_tips);
            input.setHint(R.string.prize_result_input_hint);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            ok.setText(R.string.prize_result_input_ok);
            ok.setOnClickListener(v -> {
                submit(input, null);
            });
        } else {
            // The second field is made visible only in this branch, and both fields are aligned to
            // the start for free text.
            EditText address = findView(view, R.id.input_second);
            address.setVisibility(View.VISIBLE);
            input.setGravity(Gravity.START);
            address.setGravity(Gravity.START);
            title.setText(R.string.prize_result_info_title);
            description.setText(R.string.prize_result_info_tips);
            input.setHint(R.string.prize_result_name_hint);
            address.setHint(R.string.prize_result_address_hint);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            address.setInputType(InputType.TYPE_CLASS_TEXT);
            ok.setText(R.string.prize_result_info_ok);
            ok.setOnClickListener(v -> {
                submit(input, address);
            });
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("flag");
        }
    }

    /**
     * Passes the widgets rather than their text and does not dismiss the dialog. Nothing happens
     * once onDetach has cleared the listener.
     */
    public void submit(EditText input, EditText inputSecond) {
        if (listener != null) {
            listener.onInputConfirm(this, mode, input, inputSecond);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
