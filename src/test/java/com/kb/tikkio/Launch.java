/*
 * Drives a full start-up as the system would. It resets the API server, launches the splash screen
 * with the launcher intent and answers its location permission request. It then starts each
 * activity the current screen starts, until one starts nothing. Each screen's name is printed, and
 * the last one is drawn into a PNG. Native graphics mode makes that drawing produce real pixels,
 * and 360 by 640 dp at xhdpi gives a 720 by 1280 pixel screen.
 */
package com.kb.tikkio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.kb.tikkio.features.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would see it start (README: mvn -q test -Dtest=Launch): the API
 * stand-in, then the launcher activity with the launcher intent, then each activity the app starts.
 * -Dlaunch.grant=false refuses the location permission.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Host.api();
        // Any value other than false, including no value, grants the permission.
        boolean grant = !"false".equals(System.getProperty("launch.grant"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        // Answered only when the splash screen asked; the grant is made first so permission checks
        // inside the callback agree with the result passed in.
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            System.out.println("permission " + permission + (grant ? " granted" : " refused"));
            screen.onRequestPermissionsResult(1, new String[]{permission},
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        Host.settle();
        Intent next;
        // screen is replaced by each new activity, so the next intent is taken from the one just
        // started; the loop ends when the latest screen starts nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // the permission request, answered above
            }
            // The class is loaded from the intent's component name, so any activity the app starts
            // can be followed.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            Host.settle();
            System.out.println("screen: " + type.getSimpleName());
        }
        View root = screen.getWindow().getDecorView();
        // The decor view, already laid out by setup, gives the bitmap its size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is resolved against the working directory and printed in full afterwards.
        File png = new File("target/launch.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen saved to " + png);
    }
}
