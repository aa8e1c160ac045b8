/*
 * Takes the screenshot after ProjectionPermissionActivity has got the user's consent.
 * onStartCommand puts the service in the foreground and turns the consent extras into a
 * MediaProjection. It then mirrors the screen into an ImageReader through a virtual display. The
 * first frame to arrive is saved and handed to the host, then stop() runs. All callbacks run on
 * the main looper, and stop() is the one exit path: the no-projection case, the frame listener and
 * the projection's own onStop all go through it.
 */
package com.oblelix.plugins;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one frame of the screen with the consent ProjectionPermissionActivity got, writes it as a PNG
 * in the cache folder and hands its path to the host app ("jietu_fenxi"). Android wants a foreground
 * service of type mediaProjection for the capture. When it stops it broadcasts ACTION_CAPTURE_STOPPED.
 */
public class ScreenCaptureService extends Service {
    /**
     * Extra keys that ProjectionPermissionActivity fills from its consent result.
     */
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_DATA = "data";

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    /**
     * Makes stop() run once: the frame listener and the projection's onStop can both call it, and
     * projection.stop() inside stop() can itself report onStop.
     */
    private boolean stopped;

    /** Tells FloatKeyboard, within this app, that the capture flow has stopped. */
    static void sendStopped(Context context) {
        // The action carries the package name, e.g. com.oblelix.plugins.ACTION_CAPTURE_STOPPED,
        // which is what CaptureTest listens for; setPackage keeps delivery inside this app.
        String packageName = context.getPackageName();
        context.sendBroadcast(new Intent(packageName + ".ACTION_CAPTURE_STOPPED").setPackage(packageName));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes into the foreground before the projection is requested; from Q on it
        // also declares the mediaProjection type.
        Notification notification = NotificationUtils.createNotification(this, getString(R.string.capture_channel));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NotificationUtils.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NotificationUtils.NOTIFICATION_ID, notification);
        }
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // A missing result code reads as 0; with consent data that yields no projection, the
        // service stops at once without capturing.
        projection = manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_DATA));
        if (projection == null) {
            stop();
            return START_NOT_STICKY;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, handler);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The reader is screen-sized and holds at most 2 images.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(imageReader -> {
            // acquireLatestImage drops any older queued frame and may return null;
            // try-with-resources closes the image before stop() closes the reader.
            try (Image image = imageReader.acquireLatestImage()) {
                if (image == null) return;
                // The file path goes to the host as msg, with code 0.
                ClipBoardUtil.backApp(this, "jietu_fenxi", 0, save(image));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached whether or not saving threw an IOException, so the first frame always ends
            // the capture.
            stop();
        }, handler);
        // AUTO_MIRROR mirrors the default display into the reader's surface; frames then trigger
        // the listener above.
        display = projection.createVirtualDisplay("capture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        return START_NOT_STICKY;
    }

    /** Writes the frame as a PNG in the cache folder and returns its path. */
    private String save(Image image) throws IOException {
        // RGBA_8888 keeps all pixels in a single plane.
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded past the image's width.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // The buffer holds rowStride bytes per row. For a 1080-pixel width, pixelStride 4 and
        // rowStride 4352, the bitmap is 1088 pixels wide, so the whole buffer fits.
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // Crops the padding away, keeping the first 1080 columns in that example.
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
        // The timestamp gives each capture its own file.
        File file = new File(getCacheDir(), "capture_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Releases the display before the reader whose surface it draws to, then the projection. It
     * then broadcasts the stop, removes the notification and ends the service.
     */
    private void stop() {
        if (stopped) return;
        stopped = true;
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (projection != null) projection.stop();
        sendStopped(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
