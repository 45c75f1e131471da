/*
 * A SurfaceHolder whose every lockCanvas draws straight into one ARGB bitmap, so a test can read
 * the pixels the map screen painted. The calls for posting, callbacks, format and size do nothing,
 * and getSurface gives null.
 */
package garnerex.canvasdrawdemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The display's part of the map screen's SurfaceView: a surface backed by a bitmap. */
final class BitmapSurface implements SurfaceHolder {
    final Bitmap bitmap;

    BitmapSurface(int width, int height) {
        // A view not yet laid out reports a width or height of 0. In that case 1080 or 1920 is
        // used, because createBitmap throws on a zero size.
        bitmap = Bitmap.createBitmap(width > 0 ? width : 1080, height > 0 ? height : 1920, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each lock wraps the same bitmap, so drawings build up across frames. unlockCanvasAndPost has
     * nothing to copy, and a dirty rectangle is ignored.
     */
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Surface getSurface() { return null; }
}
