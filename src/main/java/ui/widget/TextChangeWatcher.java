/*
 * Passes the field's full text to Callback after each edit. It reads editText rather than the
 * Editable it is given, so it belongs on that same field; the other two TextWatcher methods do
 * nothing.
 */
package ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入框文字改变后，把新的文字交给回调。
 */
public class TextChangeWatcher implements TextWatcher {
    public interface Callback {
        void onTextChanged(String text);
    }

    public final EditText editText;
    public final Callback callback;

    public TextChangeWatcher(EditText editText, Callback callback) {
        this.editText = editText;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        callback.onTextChanged(editText.getText().toString());
    }
}
