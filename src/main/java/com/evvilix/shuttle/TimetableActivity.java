/*
 * Screen that only inflates the timetable layout on creation and adds no behaviour of its own.
 */
package com.evvilix.shuttle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the shuttle timings.
 */
public class TimetableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetable_layout);
    }
}
