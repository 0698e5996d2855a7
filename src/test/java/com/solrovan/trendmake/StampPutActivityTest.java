/*
 * Exercises the QR stamp scanner end to end. Each test registers the local device with the local
 * shop server, grants camera and storage, builds the activity, brings up the preview surface and
 * feeds it made-up NV21 frames that hold a QR code. It then waits for background work and checks
 * the server's point count, the latest toast, the next started activity and the local stamp
 * tables. The helpers have an order: startPreview must come before show, because show reads the
 * preview size from the camera it returns, and finishTasks must come after show so the request and
 * its onPostExecute have run before any assertion.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static com.solrovan.trendmake.ShopFixture.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StampPutActivityTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    private String token;

    @Before
    public void registeredDevice() throws Exception {
        // The fixture reads the token from the local user table and registers it, so
        // server.device(token) later finds this device with a balance of zero.
        token = shop.registerLocalDevice();
        // Both permissions are granted before any activity is built; the last test takes the
        // camera back to reach the closing path.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Opens the scanner with its camera preview running, and shows the camera a QR code of the text. */
    private StampPutActivity scan(String text) throws Exception {
        // setup() only runs the lifecycle; the camera is reached through the surface calls in
        // startPreview.
        StampPutActivity activity = Robolectric.buildActivity(StampPutActivity.class).setup().get();
        show(startPreview(activity), text);
        // This waits for the serial executor to drain and then idles the main looper, so the toast
        // and the started activity exist when the caller asserts.
        finishTasks();
        return activity;
    }

    /** The surface comes up, as it does when the screen shows: the camera opens and previews. */
    private static Camera startPreview(StampPutActivity activity) throws Exception {
        // The callbacks are called by hand in created-then-changed order, as a showing screen
        // would, with a 640 by 480 surface.
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder();
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, 0, 640, 480);
        // The camera field is private, so reflection gives the test the Camera whose shadow can
        // deliver frames.
        Field field = StampPutActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /** One preview frame with a QR code of the text in it. */
    private static void show(Camera camera, String text) throws Exception {
        // an NV21 frame: the luminance plane first, then the chroma at grey
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square whose side is the preview height, so it fits the frame's rows; at
        // 640 by 480 it covers the left 480 columns of each row.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds width*height luminance bytes plus half as many chroma bytes, so 640*480*3/2
        // gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luminance plane is overwritten below, so the trailing chroma bytes keep this
        // fill.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255, and columns past the code's width stay
                // white; checking x first keeps code.get inside the matrix, and y never passes the
                // code's height because both equal size.height.
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        // The shadow passes the frame to the preview callback the activity registered, as a real
        // camera would.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void theShopsCodeCollectsItsCountOfStamps() throws Exception {
        // With the suffix "_2" the test expects two points at the server.
        StampPutActivity activity = scan(app().getString(R.string.stamp_qr_string) + "_2");

        assertEquals(2, shop.server.device(token).points());
        assertEquals(app().getString(R.string.stamp_put_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(StampTableActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Ordered by _id, the second row is collected and the third is not, which matches two
        // stamps.
        Cursor card = db().query("tblWishLtdStampTable", new String[]{"get_flag"}, null, null, null, null, "_id");
        assertEquals(20, card.getCount());
        card.moveToPosition(1);
        assertEquals("1", card.getString(0));
        card.moveToNext();
        assertEquals("0", card.getString(0));
        card.close();
        // The point table's first row holds the new total as text.
        Cursor points = db().query("tblWishLtdStampPoint", new String[]{"stamp_point"}, null, null, null, null, null);
        points.moveToFirst();
        assertEquals("2", points.getString(0));
        points.close();
    }

    @Test
    public void aCodeHeldInViewStampsOnceAndTheScannerWorksAgainOnReturn() throws Exception {
        // The controller is kept so the same activity instance can be paused, stopped and
        // restarted later.
        ActivityController<StampPutActivity> controller = Robolectric.buildActivity(StampPutActivity.class).setup();
        StampPutActivity activity = controller.get();
        String code = app().getString(R.string.stamp_qr_string);
        Camera camera = startPreview(activity);
        // The same code is shown twice before any task finishes; the server total of 2 rather than
        // 4 means only one stamping went through.
        show(camera, code + "_2");
        show(camera, code + "_2");
        finishTasks();
        assertEquals(2, shop.server.device(token).points());

        // back from the card: the surface goes and comes again, and the bare code counts one
        controller.pause().stop();
        // The controller's lifecycle calls do not touch the surface, so its loss is signalled by
        // hand, as when the screen leaves.
        activity.surfaceDestroyed(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        controller.restart().start().resume();
        // Starts and toasts from the first scan are cleared, so the checks below see only what the
        // second scan produced.
        shadowOf(activity).clearNextStartedActivities();
        ShadowToast.reset();
        // startPreview runs again to fetch the camera opened after the return; the bare code adds
        // one point, so 2 + 1 gives 3.
        show(startPreview(activity), code);
        finishTasks();

        assertEquals(3, shop.server.device(token).points());
        assertEquals(app().getString(R.string.stamp_put_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(StampTableActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anyOtherCodeIsRefused() throws Exception {
        // The "_3" suffix is refused: the test expects the QR message, a finishing activity and no
        // points at the server.
        StampPutActivity activity = scan(app().getString(R.string.stamp_qr_string) + "_3");

        assertEquals(app().getString(R.string.stamp_put_qr), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, shop.server.device(token).points());
    }

    @Test
    public void theShopsRefusalLeavesTheCardAsItWas() throws Exception {
        // The server fails requests for this module name, so the stamping call comes back as a
        // failure.
        shop.server.failModule("stamp_depression");
        StampPutActivity activity = scan(app().getString(R.string.stamp_qr_string));

        assertEquals(app().getString(R.string.stamp_put_ng), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Cursor card = db().query("tblWishLtdStampTable", new String[]{"stamp_no"}, null, null, null, null, null);
        // The card table still has exactly the one row it held before the scan.
        assertEquals(1, card.getCount());
        card.close();
    }

    @Test
    public void withoutCameraOrStorageTheScannerCloses() {
        // Only the camera is denied, on top of the earlier grants, and the activity is expected to
        // be finishing once setup returns.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        StampPutActivity activity = Robolectric.buildActivity(StampPutActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
