/*
 * Finds the activity the manifest marks as the launcher for this package and runs it through its
 * full lifecycle under Robolectric with native graphics. It then draws the window's decor view
 * into a bitmap, writes that bitmap as a PNG at full quality, and prints the absolute path of the
 * file.
 */
package com.dalderel.app.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the README's second command. It starts the app from the manifest's launcher intent
 * and saves the screen it shows as target/launcher-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreen {

    @Test
    public void saveLauncherScreen() throws Exception {
        // External storage is reported as mounted before the screen starts, as in the other screen
        // tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package manager resolves the launcher instead of this code naming a class, so the
        // launcher can change without editing this; if nothing matches, start is null and the next
        // line throws.
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> screen = Class.forName(start.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the decor view has been laid out and has a
        // size to draw at.
        View root = Robolectric.buildActivity(screen, launcher).setup().get().getWindow().getDecorView();
        // ARGB_8888 keeps alpha; createBitmap throws if the view's width or height is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so the file lands in target only when run
        // from the project root, and that directory must already exist.
        File file = new File("target/launcher-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
