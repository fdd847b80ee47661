/*
 * Handles each ACRA crash report in two steps: it turns the report into a short text summary saved
 * as a timestamped file in the crash folder, then uploads that file over FTP. The local save and
 * the upload share one timestamp, so the two names match apart from the ".txt" ending. Failures in
 * either step are only printed, and the upload is still attempted after a failed save.
 */
package taltero.com.benegearhrm.Util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class CrashReportSender implements ReportSender {

    @Override
    public void send(Context context, CrashReportData errorContent) {
        String reportText = buildReportText(errorContent);
        // Taken once so that the local file name and the remote name use the same second.
        long timestamp = System.currentTimeMillis();
        File crashFile = new File(Constants.crashDir + Constants.fileTimestampFormat.format(timestamp) + " Crash Report.txt");
        try {
            FileWriter crashFw = new FileWriter(crashFile);
            BufferedWriter crashBw = new BufferedWriter(crashFw);
            crashBw.write(reportText);
            crashBw.flush();
            crashBw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Upload the saved report to the FTP server
        FTPClient ftpClient = new FTPClient();
        // If the save above failed, opening the file throws FileNotFoundException, which the
        // IOException handler below catches. The stream is closed by try-with-resources.
        try (FileInputStream crashFileInputStream = new FileInputStream(crashFile)) {
            ftpClient.connect(Constants.ftpHost, Constants.ftpPort);
            ftpClient.login(Constants.ftpUser, Constants.ftpPassword);
            // Uploads go into a fixed folder under the server root.
            ftpClient.changeWorkingDirectory("/Firmware/Android Crash Report");
            ftpClient.setBufferSize(1024);
            // Binary mode sends the text bytes unchanged, without line-ending conversion.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            ftpClient.storeFile(Constants.fileTimestampFormat.format(timestamp) + " Crash Report", crashFileInputStream);
            ftpClient.logout();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, so the control connection is closed in both
            // cases.
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds header lines for package, version code, Android version, manufacturer, model and
     * date, then a blank line and the stack trace. The manufacturer comes from Build on this
     * device rather than from the report, and the date is the moment this text is built.
     */
    private String buildReportText(CrashReportData errorContent) {
        Date crashDate = new Date();
        String appPackage = "Package: " + errorContent.getProperty(ReportField.PACKAGE_NAME) + "\n";
        String appVersion = "Version: " + errorContent.getProperty(ReportField.APP_VERSION_CODE) + "\n";
        String androidVersion = "Android: " + errorContent.getProperty(ReportField.ANDROID_VERSION) + "\n";
        String deviceManuf = "Manufacturer: " + android.os.Build.MANUFACTURER + "\n";
        String deviceModel = "Model: " + errorContent.getProperty(ReportField.PHONE_MODEL) + "\n";
        String date = "Date: " + crashDate + "\n";
        String stackTrace = errorContent.getProperty(ReportField.STACK_TRACE);
        return appPackage + appVersion + androidVersion + deviceManuf + deviceModel + date + "\n" + stackTrace;
    }
}
