/*
 * Registers one receiver with the app's LocalBroadcastManager for the given actions and records
 * each matching intent in arrival order. last and extras then scan the whole record, so for each
 * action last gives the newest intent and extras gives the values oldest first.
 */
package com.galnerio.santridigital;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the app's local broadcasts of the given actions, in order.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list lets last and extras loop over a snapshot even if a broadcast is added
     * while they run.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Broadcasts listen(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Matching requires each category of an intent to be in the filter, so this admits intents
        // with the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * The values of a string extra over the broadcasts of the action.
     */
    List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }
}
