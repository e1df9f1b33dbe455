/*
 * Shows one question page. The factory packs a QuestionBase and its position into the arguments,
 * onCreate reads them back, and onCreateView asks the question to build its QuestionView with this
 * fragment as the callback. Events from that view pass through the callback methods here to the
 * host activity, which onAttach requires to implement QuestionCallback. The public methods let the
 * host drive the current view, and each one does nothing until the view or the question exists.
 */
package io.zenrozo.lr.aq;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;

import app.question.QuestionBase;
import app.question.QuestionView;

public class LRFragment extends Fragment implements QuestionBase.QuestionCallback {
    public QuestionBase question;
    /**
     * Stays -1 when the fragment is created without arguments.
     */
    public int position = -1;

    public static LRFragment newInstance(QuestionBase data, int position) {
        Bundle args = new Bundle();

        args.putSerializable("data", data);
        args.putInt("position", position);

        LRFragment fragment = new LRFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the question view when the fragment's view is torn down.
        if(questionView != null){
            questionView.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that events arriving after detach are dropped by the null checks in the
        // forwarding methods.
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            question = (QuestionBase) getArguments().getSerializable("data");
            position = getArguments().getInt("position");
        }
    }

    public QuestionBase.QuestionCallback callback;
    public QuestionView questionView;

    @Override
    public void onRegionPicked(int count) {
        if(callback != null) {
            callback.onRegionPicked(count);
        }
    }

    @Override
    public void onWrongPick(int errorCount) {
        if(callback != null){
            callback.onWrongPick(position);
        }
    }

    public void resetRegions() {
        if(questionView != null){
            questionView.resetRegions();
        }
    }

    public void showHelp() {
        if (questionView != null) {
            questionView.showHelp();
        }
    }

    public void playAudio() {
        if (question != null) {
            // Reports the audio file named after the question's photo through the same path as a
            // chosen answer; for example "cat.png" becomes "cat.mp3". Every ".png" in the name is
            // replaced.
            onAnswerSelected(question.getData().getPhoto().replace(".png", ".mp3"));
        }
    }

    public void showHelpView() {
        if (questionView != null) {
            questionView.showHelpView();
        }
    }

    @Override
    public void onAllFinished() {
        if(callback != null){
            callback.onAllFinished();
        }
    }

    @Override
    public void onAnswerSelected(String item) {
        if(callback != null){
            callback.onAnswerSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof QuestionBase.QuestionCallback) {
            callback = (QuestionBase.QuestionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " LRWrapper.AnswerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needs question to be set in onCreate, so the fragment has to be made through
        // newInstance.
        questionView = question.createView(container.getContext(), this);
        return questionView;
    }
}
