/*
 * Runs as the default uncaught exception handler. It logs the error and stores a report through
 * Casa.saveCrash. When the "gw" file exists, it schedules Casa to start again in a new, cleared
 * task five seconds later and finishes the activity. In every case the exception then goes to the
 * handler that was in place before this one. If there was none, the activity is finished and the
 * process exits with status 0.
 */
package veldenia.ambi.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.util.CasaLog;

// Saves crash reports and, when the gateway flag is set, schedules a restart of the activity

class CrashHandler implements Thread.UncaughtExceptionHandler {

    final Casa casa;
    /**
     * Casa.installCrashHandler reads this field so that a new handler wraps the previous one
     * instead of another CrashHandler.
     */
    final Thread.UncaughtExceptionHandler previousHandler;

    private final Application application;
    private final AppCompatActivity activity;

    CrashHandler(Casa activity, Thread.UncaughtExceptionHandler handler) {

        this.casa = activity;
        this.previousHandler = handler;
        this.activity = activity;
        // The application is captured when the handler is built, so the restart can still be
        // scheduled through its base context.
        this.application = activity.getApplication();

    }

    // Called for exceptions that no other handler caught

    @Override

    public void uncaughtException(Thread thread, Throwable ex) {

        CasaLog.error("uncaughtException thread=" + thread + " ex=" + ex, ex);
        casa.saveCrash(thread, ex);
        if (activity != null && application != null && casa.hasGatewayFlag()) {

            Intent intent = new Intent(activity, Casa.class);
            int intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                              Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.addFlags(intentFlags);
            PendingIntent restartIntent = PendingIntent.getActivity(application.getBaseContext(), 0, intent, intent.getFlags());
            AlarmManager alarmManager = (AlarmManager) application.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time, so the restart is set for 5000 ms after the current time.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, restartIntent);
            activity.finish();

        }
        // This runs even after a restart was scheduled, so the previous handler still sees the
        // exception.
        if (previousHandler != null) {

            previousHandler.uncaughtException(thread, ex);

        } else {

            if (activity != null) {

                activity.finish();

            }
            System.exit(0);
        }
    }
}
