/*
 * Receives broadcasts but ignores them, because onReceive has an empty body.
 */
package com.ralvevo.umer0127;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
    }
}
