/*
 * Checks both outcomes of the capture consent with a receiver that counts ACTION_CAPTURE_STOPPED
 * broadcasts. A refused consent must finish the activity, broadcast once and start no service. A
 * granted consent must finish the activity and start ScreenCaptureService without broadcasting.
 * Running that service with the empty consent data gives no projection, so it stops itself and the
 * count reaches 2.
 */
package com.oblelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The capture flow: consent, the capture service, and the broadcast that brings the icon back. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Test
    public void refusedConsentStopsTheFlowAndGrantedConsentStartsTheServiceWhichStopsItWithoutAProjection() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger stops = new AtomicInteger();
        // Registered as not exported; it still receives the broadcast, because
        // ScreenCaptureService sends it to this package.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.incrementAndGet();
            }
        }, new IntentFilter(app.getPackageName() + ".ACTION_CAPTURE_STOPPED"), Context.RECEIVER_NOT_EXPORTED);

        Activity refused = Robolectric.buildActivity(ProjectionPermissionActivity.class).setup().get();
        // The consent intent is the one onCreate started for a result.
        Intent consent = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // Idling delivers the stop broadcast before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
        assertEquals(1, stops.get());
        assertNull(shadowOf(app).getNextStartedService());

        Activity granted = Robolectric.buildActivity(ProjectionPermissionActivity.class).setup().get();
        // An empty Intent passes the data != null check, so the activity takes the granted path.
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(granted.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        // Still 1, because the granted path starts the service without broadcasting.
        assertEquals(1, stops.get());

        // Starts the service with the intent the activity built, using flags 0 and startId 1.
        Robolectric.buildService(ScreenCaptureService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second broadcast comes from stop(), because getMediaProjection gave nothing for the
        // empty consent data.
        assertEquals(2, stops.get());
    }
}
