/*
 * Decodes an image file at a path straight into a Bitmap, with no scaling or sampling options.
 */
package co.th.nister.libraryproject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

    /** The decoded image file, or null when it is missing or not an image. */
    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
