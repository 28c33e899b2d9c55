package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static Analytics instance;

    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    // Logs what the player did ("play", "pause") and where it was asked ("android auto", "lock screen")
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }
}
