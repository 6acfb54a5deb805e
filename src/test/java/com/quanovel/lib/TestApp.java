package com.quanovel.lib;

import android.app.Application;

import org.acra.annotation.ReportsCrashes;

/**
 * The app of the tests: an Application as ACRA 4.5.0 needs it, which takes off when a test says.
 */
@ReportsCrashes(formKey = "")
public class TestApp extends Application {
}
