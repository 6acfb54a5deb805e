/*
 * Sample Application that starts the SDK with a fixed token as soon as the process creates it.
 */
package com.quanovel.example;

import android.app.Application;

import com.quanovel.lib.TestFlight;

import org.acra.annotation.ReportsCrashes;

/**
 * An app that uses the SDK: it takes off when it is created.
 */
@ReportsCrashes(formKey = "")
public class ExampleApp extends Application {

    /**
     * Registered with the server stand-in.
     */
    public static final String APP_TOKEN = "0d5e1a2b-3c4d-4e5f-8a9b-0c1d2e3f4a5b";

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per process, before any activity is created, so the SDK is up from
        // the start.
        TestFlight.takeOff(this, APP_TOKEN);
    }
}
