package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.sensor.HeartRateSensor;
import taltero.com.benegearhrm.WelcomeActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays the Android host's part under Robolectric. Robolectric creates the application that the
 * manifest names; this launches the launcher activity, follows the activity that it starts, with a stand-in sensor
 * advertising and the firmware FTP server stand-in up, then prints the texts on the screen and writes the screen to
 * target/start.png.
 * Run with `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FirmwareFtpServer.start();
        AndroidHost.prepare();
        HeartRateSensor sensor = new HeartRateSensor("C4:7C:8D:60:10:01", "HRM-1", -55, 70, 72, 75, 74, 73);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print("WelcomeActivity", welcome);
        AndroidHost.run(500);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Unlike Android, Robolectric only records the intent that startActivity hands over, so
        // the next activity is built here from it.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        sensor.advertise();
        AndroidHost.run(3000);
        print(main.getClass().getSimpleName(), main);
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start.png");
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
