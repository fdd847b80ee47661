/*
 * Supplies ACRA, via the @ReportsCrashes annotation on StartApplication, with a new
 * CrashReportSender on each call to create; the context and configuration go unused.
 */
package taltero.com.benegearhrm.Util;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CrashSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CrashReportSender();
    }
}
