/*
 * STAND-IN, not Google's library: play-services-gcm is not served by any registry here, and a
 * push-messaging service is not rebuilt. This plain replacement holds only the two members that
 * MainActivity calls. register answers a registration token made once at random and kept in the
 * app's own private storage, so the token stays the same for this app install across starts (the
 * shop API keeps a device's stamps under it). No message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_TOKEN = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String projectNumber) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
