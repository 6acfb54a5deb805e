/*
 * Turns an ACRA crash report into a name and a reason and passes them to TestFlight.sendCrash,
 * stamped with the time of sending rather than the time of the crash.
 */
package com.quanovel.lib.core.crashes;

import com.quanovel.lib.TestFlight;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Hands each crash report of ACRA to TestFlight.sendCrash.
 */
public class TFCrashSender implements ReportSender {

    /**
     * The crash's name is the first line of the stack trace (the exception's class and message);
     * its reason is the whole stack trace, followed by the thread details.
     */
    @Override
    public void send(CrashReportData report) {
        String stackTrace = report.getProperty(ReportField.STACK_TRACE);
        // The limit of 2 stops the split at the first newline, and trim drops whitespace such as a
        // trailing carriage return; "java.lang.IllegalStateException: boom\n\tat ..." gives
        // "java.lang.IllegalStateException: boom".
        String name = stackTrace.split("\n", 2)[0].trim();
        String reason = stackTrace;
        String threadDetails = report.getProperty(ReportField.THREAD_DETAILS);
        // Without thread details, the reason is the stack trace alone.
        if (threadDetails != null) {
            reason = reason + "\n" + threadDetails;
        }
        TestFlight.sendCrash(System.currentTimeMillis(), name, reason);
    }
}
