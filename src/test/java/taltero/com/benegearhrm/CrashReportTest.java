/*
 * Checks that a crash handed to ACRA ends up both in the app's crash folder and on the local FTP
 * server. The test starts the sender service by hand from the intent ACRA asked to start, then
 * polls both folders with holds for up to 20 s of wall-clock time before asserting.
 */
package taltero.com.benegearhrm;

import android.content.Intent;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import standin.FirmwareFtpServer;
import taltero.com.benegearhrm.Util.Constants;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @BeforeClass
    public static void serveCrashReports() throws Exception {
        // Started once for the class, before ACRA's sender needs it.
        FirmwareFtpServer.start();
    }

    /** ACRA, set going by the application, saves a report and starts its sender service, which the host then runs. */
    @Test
    public void reportIsSavedAndUploadedToTheFtpServer() throws Exception {
        // nanoTime makes the message, and so the printed trace, unique to this run, so reports
        // left in the same folders by earlier runs cannot satisfy the checks.
        RuntimeException crash = new RuntimeException("crash " + System.nanoTime());
        StringWriter stackTrace = new StringWriter();
        crash.printStackTrace(new PrintWriter(stackTrace));
        String trace = stackTrace.toString();
        ACRA.getErrorReporter().handleSilentException(crash);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services on its own, so the service is built and given
        // the start command here.
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);

        File saved = new File(Constants.crashDir);
        File uploaded = new File("stubs/ftp/Firmware/Android Crash Report");
        long deadline = System.currentTimeMillis() + 20000;
        while (!(holds(saved, trace) && holds(uploaded, trace)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(holds(saved, trace));
        assertTrue(holds(uploaded, trace));
    }

    /** Whether a file in the folder holds the text. */
    private static boolean holds(File folder, String text) throws IOException {
        // listFiles gives null when the folder does not exist yet. That case is treated as an
        // empty folder, so the polling loop keeps waiting instead of throwing.
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (new String(Files.readAllBytes(file.toPath())).contains(text)) {
                return true;
            }
        }
        return false;
    }
}
