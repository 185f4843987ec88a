/*
 * Decodes the image file in a background task and caches the bitmap by path. It then sets the
 * bitmap on the view in the result callback, but only if the view still belongs to the same id.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * Loads a project thumbnail off the UI thread into a list row's image, unless the row was reused
 * for another project meanwhile (its tag is the project id).
 */
public class ThumbnailLoader {

    public static void load(final int id, final File file, final ImageView imageView) {
        // The tag is set before the task starts, so onPostExecute can tell whether the row still
        // shows this id.
        imageView.setTag(id);
        AsyncRunner.execute(new BackgroundTask<Bitmap>() {
            @Override
            public Bitmap doInBackground() {
                // decodeFile gives null for an unreadable file. In that case the cache's put skips
                // the entry and the view is left unchanged.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                ThumbnailCache.getInstance().put(file.getPath(), bitmap);
                return bitmap;
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && Integer.valueOf(id).equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
