/*
 * Drives MainActivity under Robolectric on the test assets. Each test registers external storage,
 * launches the activity with storage permission granted or denied, and runs the main looper
 * through Start.handOff until the activity starts a named component. It then checks what landed on
 * external storage and in the app's data directory. After each test the data directory is deleted,
 * so every test starts with no data there. Writes that fail on full storage come from symbolic
 * links to /dev/full, and the private copyAssetsToDst is reached by reflection.
 */
package com.renvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the loader as its manifest joins it, on the assets in src/test/assets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The order matters: the permission test compares this array element by element with the array
     * the activity requests.
     */
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Relative to the storage root; the name follows Android's main.<version>.<package>.obb
     * pattern, and one test plants an older main.6 file beside it.
     */
    static final String OBB = "Android/obb/jp.Fenrano.link/main.7.jp.Fenrano.link.obb";

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    final Application application = RuntimeEnvironment.getApplication();
    final File data = new File("/data/data/jp.Fenrano.link");
    File sd;

    @Before
    public void externalStorage() {
        // Must run before getSDPath so the storage root resolves to a registered volume.
        Start.registerExternalStorage();
        sd = new File(MainActivity.getSDPath());
    }

    @After
    public void removeData() throws Exception {
        if (data.exists()) {
            // Reverse order deletes children before their parents, since File.delete fails on a
            // non-empty directory.
            Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private MainActivity launchAllowed() {
        // Granted before setup, so the activity finds the permission and goes straight to
        // installing without asking.
        shadowOf(application).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A file whose writes fail as on a full storage. */
    private static Path full(File file) throws Exception {
        file.getParentFile().mkdirs();
        // On Linux, writes to /dev/full fail with no space left, so the tests need a host that has
        // it and allows symbolic links.
        return Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
    }

    @Test
    public void launchInstallsTheGameDataAndHandsOver() throws Exception {
        MainActivity activity = launchAllowed();
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue((window.systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Returns null when nothing is handed over within 10 s, so getComponent would then throw.
        Intent handOff = Start.handOff(activity);
        assertEquals(new ComponentName("jp.Fenrano.link", "jp.Fenrano.link.GameActivity"), handOff.getComponent());
        assertTrue((handOff.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("obb", read(new File(sd, OBB)));
        assertEquals("save", read(new File(data, "save.dat")));
    }

    @Test
    public void storagePermissionIsAskedAndTheAnswerFollowed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The code 8 must match the one passed back in both onRequestPermissionsResult calls
        // below.
        assertEquals(8, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        activity.onRequestPermissionsResult(8, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling lets the posted toast run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有获得权限", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(sd, OBB).exists());
        // Drains every started intent; any that exists must have no component, so a denial never
        // hands over.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }

        // A grant after the denial resumes the install and the hand-off.
        activity.onRequestPermissionsResult(8, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("jp.Fenrano.link.GameActivity", Start.handOff(activity).getComponent().getClassName());
    }

    @Test
    public void obbIsCopiedOnlyWhenMissingAfterOldOnesAreDeleted() throws Exception {
        File obb = new File(sd, OBB);
        // An OBB already in place keeps its content, so it is not copied again.
        write(obb, "kept");
        Start.handOff(launchAllowed());
        assertEquals("kept", read(obb));

        obb.delete();
        File old = new File(obb.getParentFile(), "main.6.jp.Fenrano.link.obb");
        write(old, "old");
        Start.handOff(launchAllowed());
        assertFalse(old.exists());
        assertEquals("obb", read(obb));

        // A copy cut short by full storage leaves no OBB that the next launch would take as whole.
        Path cut = full(new File(temporary.getRoot(), OBB));
        // The test depends on the private signature (Context, String, String); renaming or
        // retyping it breaks this test.
        Method copy = MainActivity.class.getDeclaredMethod("copyAssetsToDst", Context.class, String.class, String.class);
        copy.setAccessible(true);
        // Without setup the activity has no lifecycle, so only this direct call copies anything.
        copy.invoke(Robolectric.buildActivity(MainActivity.class).get(), application, "Android", temporary.getRoot().getPath());
        // NOFOLLOW_LINKS checks the link itself: following it would find /dev/full and report
        // true.
        assertFalse(Files.exists(cut, LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void savesAreRestoredOnTheFirstLaunchOnly() throws Exception {
        // extdata.save is missing: extdata.zip, after it, is restored all the same.
        File ext = new File(sd, "Android/data/jp.Fenrano.link/ext.dat");
        Start.handOff(launchAllowed());
        assertEquals("ext", read(ext));

        ext.delete();
        // The data directory and ext.dat are gone, yet the second launch recreates neither.
        removeData();
        Start.handOff(launchAllowed());
        assertFalse(ext.exists());
        assertFalse(data.exists());
    }

    @Test
    public void publicCalls() throws Exception {
        File dir = temporary.getRoot();
        write(new File(dir, "save.dat"), "kept");
        // With false, the existing save.dat keeps its content, while the missing slot.dat is
        // written.
        MainActivity.unZip(application, "data.zip", dir.getPath(), false);
        assertEquals("kept", read(new File(dir, "save.dat")));
        assertEquals("slot", read(new File(dir, "slot.dat")));
        Path cut = full(new File(dir, "full/slot.dat"));
        // With true, the write to slot.dat fails through the link, and afterwards no slot.dat
        // remains.
        MainActivity.unZip(application, "data.zip", cut.getParent().toString(), true);
        assertFalse(Files.exists(cut, LinkOption.NOFOLLOW_LINKS));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Read from the APK at the given path; an APK whose only entry is assets/data.zip gives
        // null.
        assertEquals(OBB, activity.get_obb_fullpath(application.getPackageResourcePath()));
        File apk = temporary.newFile("plain.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data.zip"));
        }
        assertNull(activity.get_obb_fullpath(apk.getPath()));
    }
}
