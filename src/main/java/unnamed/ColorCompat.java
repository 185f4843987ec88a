/*
 * Returns a color resource value through Context.getColor.
 */
package unnamed;

import android.content.Context;

class ColorCompat {
    public static int getColorCompat(Context context, int id) {
        return context.getColor(id);
    }
}
