/*
 * Dialog that shows a single prize, with its icon and name, and lets the user confirm it. The
 * prize travels through the arguments, is restored in onCreate and is read by onCreateView, so the
 * fragment has to be built with newInstance. Confirming closes the dialog and passes the prize to
 * the host activity, which onAttach requires to implement OnFragmentInteractionListener.
 */
package io.zenrozo.lr.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.util.DeviceInfo;

import io.zenrozo.base.fragment.BaseDialogFragment;
import io.zenrozo.lr.R;
import io.zenrozo.lr.model.Prize;

public class PrizeResultFragment extends BaseDialogFragment {
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    public OnFragmentInteractionListener listener;

    public Prize prize;

    public static PrizeResultFragment newInstance(Prize prize) {
        PrizeResultFragment fragment = new PrizeResultFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable argument and read back in onCreate under the same "prize" key.
        args.putSerializable("prize", prize);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a confirm arriving after detach is not delivered to a host that is gone.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog spans the full screen width at a fixed 360dp height, over a transparent
        // window background.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = DeviceInfo.dpToPx(getActivity(), 360);
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prize_result, container, false);
        // prize is null here if no arguments were given, so this line relies on the factory having
        // been used.
        setImageById(view, R.id.icon, prize.getIcon());
        setTextById(view, R.id.content, prize.getName());
        setOnClick(view, R.id.confirm, v -> {
            confirmPrize(prize);
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            prize = (Prize) getArguments().getSerializable("prize");
        }
    }

    public void confirmPrize(Prize prize) {
        // dismiss() runs before the host is told. If onDetach has already cleared listener, the
        // prize is not reported.
        dismiss();
        if (listener != null) {
            listener.onPrizeConfirm(prize);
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

    /**
     * Implemented by the host activity to receive the prize the user confirmed.
     */
    public interface OnFragmentInteractionListener {
        void onPrizeConfirm(Prize prize);
    }
}
