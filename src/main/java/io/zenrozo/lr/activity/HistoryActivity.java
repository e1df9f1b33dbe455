/*
 * Shows the activity_history layout and adds no behaviour beyond what BaseActivity provides.
 */
package io.zenrozo.lr.activity;

import android.os.Bundle;

import app.base.ui.activity.BaseActivity;

import io.zenrozo.lr.R;

public class HistoryActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history);
  }
}
