package com.renvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not part of the test suite: `mvn -q test -Dtest=Start` opens the loader under
 * Robolectric with the app's own assets, plays Android's part and prints what the loader did.
 */
@RunWith(Start.AppApk.class)
public class Start
{
    /** Reads target/app.apk, built from src/main/assets, where the tests read target/test.apk. */
    public static class AppApk extends RobolectricTestRunner {
        public AppApk(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = super.getBuildSystemApiProperties();
            properties.setProperty("android_resource_apk", "target/app.apk");
            return properties;
        }
    }

    /** Android's part: external storage is a volume, as on every device. */
    static void registerExternalStorage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
    }

    /** Runs the main looper until the loader starts a named activity (not the permission dialog), for 10 s at most. */
    static Intent handOff(Activity activity) throws InterruptedException {
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        registerExternalStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("storage permission asked, and allowed");
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent handOff = handOff(activity);
        for (String folder : new String[] {MainActivity.getSDPath() + "Android", "/data/data/" + activity.getPackageName()}) {
            System.out.println("files under " + folder + ":");
            if (new File(folder).exists()) {
                Files.walk(new File(folder).toPath()).filter(Files::isRegularFile).forEach(file -> System.out.println("  " + file));
            }
        }
        System.out.println(handOff == null ? "no hand-off" : "handed over to " + handOff.getComponent().flattenToShortString()
                + (activity.isFinishing() ? "; the loader finished" : ""));
    }
}
