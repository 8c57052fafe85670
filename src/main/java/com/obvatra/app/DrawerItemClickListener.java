/*
 * Forwards each tap on a navigation drawer row to MainActivity.selectItem, passing the row
 * position.
 */
package com.obvatra.app;

import android.view.View;
import android.widget.AdapterView;

/* The click listener for ListView in the navigation drawer */
class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    DrawerItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.selectItem(position);
    }
}
