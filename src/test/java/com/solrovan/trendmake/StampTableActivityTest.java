/*
 * Checks the stamp card screen: how it lays out stamp rows and the point balance, and what the
 * collect button does depending on a saved flag and on permission results. The tests write the
 * stamp and point tables directly, build the activity, then read views, backgrounds, toasts,
 * dialogs and started intents through Robolectric shadows. Each test starts from the fixture's
 * fresh database.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StampTableActivityTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    /**
     * Stamp numbers map onto a five-column grid with every value stored as text: stamp 7 gives row
     * (6 / 5) + 1 = 2 and column 6 % 5 + 1 = 2.
     */
    private static void insertStamp(int no, String got, String used, String display) {
        ContentValues values = new ContentValues();
        values.put("stamp_no", String.valueOf(no));
        values.put("table_row", String.valueOf((no - 1) / 5 + 1));
        values.put("table_column", String.valueOf((no - 1) % 5 + 1));
        values.put("get_flag", got);
        values.put("use_flag", used);
        values.put("use_display", display);
        values.put("register_date", "2026/12/16 10:00:00");
        db().insert("tblWishLtdStampTable", null, values);
    }

    /**
     * Callers use it only where a start is expected; if nothing was started, the null intent makes
     * getComponent throw.
     */
    private static String nextStarted(StampTableActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theCardShowsSpentCollectedAndBlankStampsAndThePoints() {
        // An empty where clause deletes every row, so only the stamps inserted below are on the
        // card.
        db().delete("tblWishLtdStampTable", "", null);
        // Stamp 1 is collected and spent with a display text, stamp 2 is collected with a null
        // display, and stamps 3 to 7 are blank, which is seven stamps in all.
        insertStamp(1, "1", "1", "12/1");
        insertStamp(2, "1", "0", null);
        for (int no = 3; no <= 7; no++) {
            insertStamp(no, "0", "0", "");
        }
        ContentValues point = new ContentValues();
        point.put("stamp_point", "1");
        // The point table is cleared and given a single row, so the screen has one value to show.
        db().delete("tblWishLtdStampPoint", "", null);
        db().insert("tblWishLtdStampPoint", null, point);

        StampTableActivity activity = Robolectric.buildActivity(StampTableActivity.class).setup().get();

        TableLayout table = activity.findViewById(R.id.tableLayout);
        // Seven stamps at five per row make two rows, of five and two cells.
        assertEquals(2, table.getChildCount());
        assertEquals(5, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals(2, ((TableRow) table.getChildAt(1)).getChildCount());
        // The first three cells are spent, collected and blank: the spent one shows its display
        // text, the collected one empty text and the blank one its stamp number "3".
        int[] frames = {R.drawable.stamp_use_date, R.drawable.stamp_use_active, R.drawable.stamp_use_blank};
        List<String> texts = List.of("12/1", "", "3");
        for (int i = 0; i < 3; i++) {
            LinearLayout stamp = (LinearLayout) ((TableRow) table.getChildAt(0)).getChildAt(i);
            assertEquals(frames[i], shadowOf(stamp.getBackground()).getCreatedFromResId());
            assertEquals(texts.get(i), ((TextView) stamp.getChildAt(0)).getText().toString());
        }
        // The balance label shows the stored stamp_point text.
        assertEquals("1", ((TextView) activity.findViewById(R.id.genzai_pt)).getText().toString());

        // The use button opens the keypad screen with no permission step.
        activity.findViewById(R.id.stamp_bn_tsukau).performClick();
        assertEquals(StampUseActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void collectingAsksForCameraAndStorageOnceRegistered() {
        // The flag is committed synchronously before the activity is built, so the activity reads
        // it; the next test leaves it unset.
        app().getSharedPreferences("check_flag", 0).edit().putBoolean("isSet", true).commit();
        StampTableActivity activity = Robolectric.buildActivity(StampTableActivity.class).setup().get();

        activity.findViewById(R.id.stamp_bn_tameru).performClick();
        // The request lists storage before camera, and the result arrays below follow that order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), List.of(asked));
        // Starts made during setup are cleared, so the null check below sees only what the denied
        // result did.
        shadowOf(activity).clearNextStartedActivities();

        // Storage is denied and camera granted; one denial is enough for the toast and no start.
        activity.onRequestPermissionsResult(activity.PERMISSON_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.enable_permission_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // With both granted, the scanner activity is started.
        activity.onRequestPermissionsResult(activity.PERMISSON_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(StampPutActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void collectingUnregisteredOffersTheCustomerForm() {
        // The flag is not set here, so the collect button opens the customer dialog instead of
        // asking for permissions.
        StampTableActivity activity = Robolectric.buildActivity(StampTableActivity.class).setup().get();

        activity.findViewById(R.id.stamp_bn_tameru).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_custom), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click handler's work is posted to the main looper, so idling runs it before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialog_message_custom_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A second tap opens a new dialog, and its positive button leads to the customer attribute
        // form.
        activity.findViewById(R.id.stamp_bn_tameru).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CustomerAttributeActivity.class.getName(), nextStarted(activity));
    }
}
