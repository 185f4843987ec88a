/*
 * Decodes an image file into a bitmap, turns it when the angle is not a whole turn, and hands it
 * to the crop view. A null path or an unreadable file leaves the view untouched and gives false.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.dalderel.app.ui.widget.TouchImageView;

/**
 * Puts a clip's picture into the crop view.
 */
public class CropImageLoader {

    /**
     * Shows the image file turned by the angle (degrees); false when it can't be read.
     */
    public static boolean loadImage(String imagePath, TouchImageView view, int rotation) {
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return false;
        }
        // Multiples of 360, including 0 and -360, skip the copy; 90, for example, makes a new
        // filtered bitmap with width and height swapped.
        if (rotation % 360 != 0) {
            Matrix turn = new Matrix();
            turn.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        }
        view.setImageBitmap(bitmap);
        return true;
    }
}
