/*
 * Stand-in for Google Analytics' install-campaign receiver
 * (com.google.android.gms.analytics.CampaignTrackingReceiver): a plain BroadcastReceiver that
 * does nothing with the broadcast; the app's subclass handles it.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
