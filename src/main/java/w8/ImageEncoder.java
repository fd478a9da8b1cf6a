package w8;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Turns the receipt logo into ESC/POS raster bytes: scale centres it on the paper, toMonochrome
 * makes every pixel black or white, and toBytes packs the pixels into a GS v 0 raster bit image.
 */
public class ImageEncoder {

    /**
     * Adds a white margin of the given width on both sides, so a 252 pixel logo with margin 66
     * fills the 384 dots of 58 mm paper with the logo in the middle.
     */
    public static Bitmap scale(Bitmap bitmap, int margin) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + margin * 2, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, margin, 0, null);
        return result;
    }

    /**
     * A pixel becomes black when it is darker than threshold percent; transparent pixels count as
     * white.
     */
    public static Bitmap toMonochrome(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Blend over white by the pixel's opacity.
                luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;
                boolean black = (255 - luminance) * 100 > threshold * 255;
                result.setPixel(x, y, black ? Color.BLACK : Color.WHITE);
            }
        }
        return result;
    }

    /** GS v 0: the header with the row length in bytes and the row count, then 1 bit a dot, black set. */
    public static byte[] toBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0x00);
        out.write(bytesPerRow & 0xFF);
        out.write((bytesPerRow >> 8) & 0xFF);
        out.write(height & 0xFF);
        out.write((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && bitmap.getPixel(x, y) == Color.BLACK) {
                        value |= 0x80 >> bit;
                    }
                }
                out.write(value);
            }
        }
        return out.toByteArray();
    }
}
