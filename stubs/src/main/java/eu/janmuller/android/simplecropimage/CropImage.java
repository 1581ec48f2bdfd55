package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for simplecropimage's CropImage activity (not served by any registry). It shows no
 * crop frame: it cuts the largest centred area with the aspect aspectX:aspectY out of the picture
 * at "image-path", scales it to outputX x outputY when "scale" is set, writes it back to the same
 * file and returns RESULT_OK with "image-path". A picture that can't be read or written gives
 * RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private static final String IMAGE_PATH = "image-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra(IMAGE_PATH);
        Bitmap source = null;
        if (path != null) {
            try (FileInputStream file = new FileInputStream(path)) {
                source = BitmapFactory.decodeStream(file);
            } catch (IOException e) {
                source = null;
            }
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int aspectX = in.getIntExtra("aspectX", 0);
        int aspectY = in.getIntExtra("aspectY", 0);
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, height * aspectX / aspectY);
            } else {
                height = Math.max(1, width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        int outputX = in.getIntExtra("outputX", 0);
        int outputY = in.getIntExtra("outputY", 0);
        if (in.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(format, 90, out);
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
