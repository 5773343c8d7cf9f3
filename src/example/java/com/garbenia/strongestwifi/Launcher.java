/*
 * Runs one Robolectric test method from a plain main method, so the app can be started and
 * inspected outside a test suite. JUnitCore drives Start through RobolectricTestRunner, which
 * builds the Android environment and the Application. start() then brings up MainActivity and
 * feeds each queued service start into WifiService. It lets three seconds of main-looper time pass
 * and reads the results back from the activity's views and the service's shadow. The process exit
 * code reports whether that one method passed.
 */
package com.garbenia.strongestwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * Starts the app on Robolectric and plays only the host's part: Robolectric creates MyApp from the
 * manifest, MainActivity is started as the home screen starts it, the service that the app asks
 * for is run and reported as running, and the main looper runs the posted work. Prints the main
 * screen and the service's notification and writes target/main-screen.png.
 */
public class Launcher {

    /**
     * Failure traces go to standard output, and the exit code is 0 only when the run had no
     * failures, 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves threads running that would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics makes the decor view's draw call paint real pixels, which the PNG written at
     * the end depends on.
     */
    @RunWith(org.robolectric.RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start and resume and makes it visible, so
            // its views are laid out and any service start it asks for is already queued.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();

            WifiService service = null;
            Intent start;
            // Drains every queued start request, reporting the service running before it is
            // created so code that asks ActivityManager during create already sees it. Only the
            // last service built is kept, and it stays null when none was requested.
            while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = new ComponentName(app, WifiService.class);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(running));
                ServiceController<WifiService> controller = Robolectric.buildService(WifiService.class, start);
                service = controller.create().startCommand(0, 1).get();
            }
            // Runs main-looper work due within the next three seconds, delayed posts included,
            // before the views are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            Switch onOff = activity.findViewById(R.id.onOffSw);
            System.out.println("Main screen: " + activity.getTitle());
            System.out.println("  " + onOff.getText() + ": " + (onOff.isChecked() ? "on" : "off"));
            if (service != null) {
                Notification notification = shadowOf(service).getLastForegroundNotification();
                System.out.println("Service notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            } else {
                System.out.println("Service notification: none (the app started no service)");
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist or FileOutputStream throws.
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen picture: " + png.getPath());
        }
    }
}
