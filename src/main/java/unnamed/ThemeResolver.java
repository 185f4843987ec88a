/*
 * Opens a theme's intro video from the app's assets as a file descriptor.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Finds a theme's intro video among the assets.
 */
public class ThemeResolver {

    /**
     * The asset opened for playing, or null when the app does not have it.
     */
    public static AssetFileDescriptor resolve(Context context, String assetPath) {
        if (assetPath == null) {
            return null;
        }
        try {
            return context.getAssets().openFd(assetPath);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }
}
