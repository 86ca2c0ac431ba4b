/*
 * Downloads images from their urls on a two-thread pool and posts each result to the main thread.
 * There, the listener is told first; the bitmap is then set only if the view's tag still equals
 * the url. Each display call tags the view with its url, so a view reused for a newer url ignores
 * the older result. Round params produce a rounded drawable with the given corner radius.
 */
package ctrip.android.tour.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ctrip.business.imageloader.listener.ImageLoadListener;

/**
 * Loads images from their urls on a background thread and shows them on the main thread. A view shows
 * the image of the url it was asked for last.
 */
public class CTTourImageLoader {

    /**
     * At most two downloads run at once; later ones wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void displaySmallImage(ImageView view, String url) {
        // An empty url only retags the view. The old image stays, and results still pending for
        // earlier urls are then dropped.
        view.setTag(url);
        if (!TextUtils.isEmpty(url)) {
            load(url, view, null, null);
        }
    }

    public static void displayImage4Round(String url, ImageView view, CTTourRoundParams params, int placeholderResId) {
        // The placeholder shows until the download finishes, and stays if it fails.
        view.setImageResource(placeholderResId);
        view.setTag(url);
        if (!TextUtils.isEmpty(url)) {
            load(url, view, params, null);
        }
    }

    public static void loadBitmap(String url, ImageLoadListener listener) {
        // The listener must not be null; onLoadingStarted runs on the calling thread, before the
        // download is queued.
        listener.onLoadingStarted(url, null);
        load(url, null, null, listener);
    }

    private static void load(final String url, final ImageView view, final CTTourRoundParams params,
                             final ImageLoadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                // Any exception while opening or reading is caught and reported as the failure;
                // try-with-resources closes the stream.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode, which is reported as a
                    // failure.
                    if (bitmap == null) {
                        error = new IOException("not an image: " + url);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (failure != null) {
                                listener.onLoadingFailed(url, null, failure);
                            } else {
                                listener.onLoadingComplete(url, null, result);
                            }
                        }
                        // loadBitmap passes no view and stops here; a failed load leaves the view
                        // as it was.
                        if (view == null || result == null || !url.equals(view.getTag())) {
                            return;
                        }
                        if (params == null) {
                            view.setImageBitmap(result);
                        } else {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), result);
                            drawable.setCornerRadius(params.cornerRadius);
                            view.setImageDrawable(drawable);
                        }
                    }
                });
            }
        });
    }
}
