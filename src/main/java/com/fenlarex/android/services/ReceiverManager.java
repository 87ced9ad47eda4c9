package com.fenlarex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers broadcast receivers with one context and keeps track of them, so a receiver that is
 * not registered, or was already unregistered, is skipped instead of making the context throw.
 */
public class ReceiverManager {

    private final Context mContext;
    private final Set<BroadcastReceiver> mReceivers = new HashSet<BroadcastReceiver>();

    private ReceiverManager(Context context) {
        mContext = context;
    }

    public static ReceiverManager init(Context context) {
        return new ReceiverManager(context);
    }

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        mReceivers.add(receiver);
        return mContext.registerReceiver(receiver, filter, flags);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (mReceivers.remove(receiver)) {
            mContext.unregisterReceiver(receiver);
        }
    }
}
