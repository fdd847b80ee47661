package standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import taltero.com.benegearhrm.Util.Constants;

/**
 * Stands in for the maker's FTP server (firmware images, crash reports): Apache FtpServer on 127.0.0.1, serving the
 * folder stubs/ftp/ (its Firmware/ folder holds the ECG_a_b_c.zip images) to the user and password that the app logs in
 * with, who may store files: the app uploads crash reports to Firmware/Android Crash Report/, which start() makes and
 * git ignores. The app finds it through the system properties "ftp.host" and "ftp.port", which Constants reads
 * when it loads: the build sets them for the test run; when they are unset, start() sets them to a free port, so it
 * must run before Constants loads.
 */
public final class FirmwareFtpServer {
    private static FtpServer server;

    private FirmwareFtpServer() {
    }

    /** Starts the server once for the JVM's run, on the port that "ftp.port" names or on a free one. */
    public static synchronized void start() throws IOException, FtpException {
        if (server != null) {
            return;
        }
        if (System.getProperty("ftp.host") == null) {
            System.setProperty("ftp.host", "127.0.0.1");
        }
        if (System.getProperty("ftp.port") == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("ftp.port", String.valueOf(free.getLocalPort()));
            }
        }
        int port = Integer.getInteger("ftp.port");
        if (Constants.ftpPort != port || !"127.0.0.1".equals(Constants.ftpHost)) {
            throw new IllegalStateException("Constants was loaded before ftp.host/ftp.port were set");
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(Constants.ftpUser);
        user.setPassword(Constants.ftpPassword);
        user.setHomeDirectory(new File("stubs/ftp").getAbsolutePath());
        new File("stubs/ftp/Firmware/Android Crash Report").mkdirs();
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer started = factory.createServer();
        started.start();
        server = started;
    }
}
