/*
 * Calls the subclass's startServices once in onCreate and, as an AuthListener, receives connection
 * events only between onStart and onStop.
 */
package com.galvevik.vera.grid.activity;

import android.os.Bundle;

import com.galvevik.vera.grid.auth.AuthListener;

public abstract class GridStartActivity extends AppCompatGridActivity implements AuthListener {

    public static final String TAG = GridStartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribing here and unsubscribing in onStop keeps connection callbacks limited to the
        // visible period.
        getGrid().getConnectionManager().subscribe(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getGrid().getConnectionManager().unsubscribe(this);
    }
    protected abstract void startServices();
}
