/*
 * Application entry point that turns on ACRA crash reporting and prepares the app's folders on
 * external storage at each process start. It creates the cache and crash-report folders and clears
 * out firmware downloaded in earlier runs.
 */
package taltero.com.benegearhrm;

import android.app.Application;
import android.content.Context;

import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.Util.CrashSenderFactory;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.io.File;
import java.io.IOException;

@ReportsCrashes(reportSenderFactoryClasses = CrashSenderFactory.class)
public class StartApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so starting ACRA here means crashes during the
        // rest of startup are already reported.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        File tmpDir = new File(Constants.cacheDir);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        // CrashReportSender writes its text files straight into this folder, so the folder has to
        // exist before any report is sent.
        File crashDir = new File(Constants.crashDir);
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }

        // Remove previously downloaded firmware files
        File fwDownloadDir = new File(Constants.firmwareDir);
        if (fwDownloadDir.exists()) {
            // The shell process is started but not waited for, and an IOException is dropped, so
            // onCreate carries on whether or not the delete succeeds.
            String deleteCmd = "rm -r " + fwDownloadDir;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {}
        }
    }
}
