/*
 * Provides two helpers. gunzip decompresses gzip bytes fully in memory and decodes them as text.
 * compressBitmap scales a bitmap, turns a landscape result to portrait and encodes it as JPEG.
 */
package rpl.torlezo.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class MediaUtils {
  public static String gunzip(byte[] data) throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    // 32 is the inflater's input buffer size, matching the read buffer below; these sizes only
    // change how many reads occur, not the output.
    GZIPInputStream gunzip = new GZIPInputStream(in, 32);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int count;
    byte[] buffer = new byte[32];

    while ((count = gunzip.read(buffer)) != -1) {
      // Bytes are collected first and decoded once in the platform charset, so multibyte
      // characters spanning a 32-byte boundary stay intact.
      out.write(buffer, 0, count);
    }

    gunzip.close();
    in.close();

    // Decodes with the platform default charset.
    return out.toString();
  }

  public static byte[] compressBitmap(Bitmap originalBitmap, int newWidth, int newHeight, int quality) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    // Scaling ignores the aspect ratio, and filtering is enabled.
    Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);

    // Landscape images are rotated to portrait
    if (resizedBitmap.getWidth() > resizedBitmap.getHeight()) {
      Matrix rotationMatrix = new Matrix();

      // A 90-degree rotation swaps width and height, so the rotated bitmap is taller than it is
      // wide.
      rotationMatrix.postRotate(90);

      resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), rotationMatrix, true);
    }

    Boolean result = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

    return bytes.toByteArray();
  }
}
