/*
 * Bitmap helpers for displaying downloaded media: square cropping, memory-bounded decoding from a
 * content URI, grabbing the first frame of an animated file, and a cheap blurred background.
 * Decoding and cropping report failure by returning null. Blurring fails silently and leaves the
 * ImageView unchanged. The blur relies on a RenderScript context and blur script supplied by the
 * caller.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
  /**
   * Keeps the centred square of the shorter side. For example, 1920x1080 gives
   * left=(1920-1080)/2=420, top=0, size 1080. Any exception, including a null bitmap, yields null.
   */
  public static Bitmap cropToSquare(Bitmap bitmap) {
    try {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      int newSize = Math.min(w, h);

      int left, top;
      if (w >= h) {
        left = (w - h) / 2;
        top = 0;
      } else {
        left = 0;
        top = (h - w) / 2;
      }

      return Bitmap.createBitmap(bitmap, left, top, newSize, newSize);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns null on IOException. The stream must be opened twice because the bounds-only pass
   * consumes it.
   */
  public static Bitmap decodeSampledBitmap(Uri mediaUri, Context context) {
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      InputStream is = context.getContentResolver().openInputStream(mediaUri);
      // Read only the bounds first, then reopen the stream for the real decode
      BitmapFactory.decodeStream(is, null, options);
      is.close();
      is = context.getContentResolver().openInputStream(mediaUri);
      // The sample size is the square root of the megapixel count, aiming for about one megapixel.
      // For 4000x3000: 12,000,000/1,048,576 ≈ 11.44, sqrt ≈ 3.38, cast to 3. Images under about
      // one megapixel give 0, which the decoder treats as full size.
      options.inSampleSize =
          (int)
              Math.sqrt(options.outWidth * options.outHeight / (1024.0f * 1024.0f));
      options.inJustDecodeBounds = false;
      options.inPurgeable = true;
      options.inInputShareable = true;
      Bitmap originalBitmap = BitmapFactory.decodeStream(is, null, options);
      is.close();
      return originalBitmap;
    } catch (IOException e) {
      //ignore
    }
    return null;
  }

  /**
   * Draws only the frame at time 0. The file is read from the URI's path, so this needs a file
   * URI; returns null when that path can't be decoded.
   */
  public static Bitmap decodeMovieFrame(Uri mediaUri) {
    Movie movie = Movie.decodeFile(mediaUri.getPath());
    if (movie == null) {
      return null;
    }
    Bitmap out = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    movie.draw(canvas, 0, 0);
    canvas.save();
    return out;
  }

  /**
   * The image is shrunk to a width under 50 px before blurring, so a radius of 8 gives a heavy
   * blur at low cost. The view then scales the result back up.
   */
  public static void blurIntoView(
      Bitmap bitmap, ImageView view, RenderScript rs, ScriptIntrinsicBlur script) {
    try {
      int width = bitmap.getWidth();
      // Width halves until it is below 50, for example 1080 → 540 → 270 → 135 → 67 → 33. A bitmap
      // already narrower than 50 keeps scale 1.0.
      while (width >= 50) {
        width /= 2;
      }

      Matrix matrix = new Matrix();
      // The same factor is used for both axes, so the aspect ratio is kept. In the example, the
      // factor is 33/1080 ≈ 0.031.
      float scalingFactor = 1.0f * width / bitmap.getWidth();
      matrix.setScale(scalingFactor, scalingFactor);

      Bitmap scaledBlur =
          Bitmap.createBitmap(
              bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      // The bitmap is forced to ARGB_8888, so the allocation and the output bitmap, which copies
      // this config, share one 4-channel pixel format.
      if (scaledBlur.getConfig() != Bitmap.Config.ARGB_8888) {
        scaledBlur = scaledBlur.copy(Bitmap.Config.ARGB_8888, true);
      }

      Bitmap out =
          Bitmap.createBitmap(scaledBlur.getWidth(), scaledBlur.getHeight(), scaledBlur.getConfig());

      Allocation input = Allocation.createFromBitmap(rs, scaledBlur);
      Allocation output = Allocation.createTyped(rs, input.getType());
      script.setRadius(8f);
      script.setInput(input);
      script.forEach(output);
      output.copyTo(out);
      // Allocations are destroyed only on success. Any exception is swallowed by the catch below.
      input.destroy();
      output.destroy();
      view.setImageBitmap(out);
    } catch (Exception ignored) {
    }
  }
}
