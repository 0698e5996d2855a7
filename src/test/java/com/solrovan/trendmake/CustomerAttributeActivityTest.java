/*
 * Tests the attribute form against the fixture's shop server. The first test reaches the form from
 * the stamp card's collect button, is refused with one empty field, then registers, after which
 * collecting leads on to stamp putting. The second test registers once, makes both attribute
 * modules fail, and checks that the reopened form still shows the stored values and that a refused
 * send shows a toast without finishing.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static com.solrovan.trendmake.ShopFixture.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerAttributeActivityTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    private static CustomerAttributeActivity open(Intent intent) throws Exception {
        // setup() runs the activity lifecycle, and finishTasks() comes before the return so
        // callers see the form built after getAttribute completes.
        CustomerAttributeActivity form = Robolectric.buildActivity(CustomerAttributeActivity.class, intent).setup().get();
        finishTasks();
        return form;
    }

    /**
     * Spinner positions count the placeholder as 0. The click is followed by finishTasks() so that
     * putAttribute's outcome can be checked.
     */
    private static void fill(CustomerAttributeActivity form, int gender, int age, String area) throws Exception {
        LinearLayout fields = form.findViewById(R.id.attribute_form);
        ((Spinner) fields.findViewWithTag("gender")).setSelection(gender);
        ((Spinner) fields.findViewWithTag("age")).setSelection(age);
        ((EditText) fields.findViewWithTag("area")).setText(area);
        form.findViewById(R.id.attribute_register).performClick();
        finishTasks();
    }

    @Test
    public void registeringLetsTheStampCardCollect() throws Exception {
        String token = shop.registerLocalDevice();
        StampTableActivity card = Robolectric.buildActivity(StampTableActivity.class).setup().get();
        card.findViewById(R.id.stamp_bn_tameru).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With isSet not yet stored, the confirmed collect is expected to start the attribute
        // form, and that intent is what gets opened here.
        Intent request = shadowOf(card).getNextStartedActivity();

        CustomerAttributeActivity form = open(request);
        LinearLayout fields = form.findViewById(R.id.attribute_form);
        // Form children alternate label and input, so the three labels sit at children 0, 2 and 4.
        assertEquals(List.of("性別", "年代", "お住まいの地域"), List.of(((TextView) fields.getChildAt(0)).getText().toString(),
                ((TextView) fields.getChildAt(2)).getText().toString(), ((TextView) fields.getChildAt(4)).getText().toString()));
        assertEquals("女性", ((Spinner) fields.findViewWithTag("gender")).getItemAtPosition(1));

        // The area is left empty, so the toast names that attribute and the server receives
        // nothing.
        fill(form, 1, 2, "");
        assertEquals(form.getString(R.string.attribute_empty_message, "お住まいの地域"), ShadowToast.getTextOfLatestToast());
        assertTrue(shop.server.device(token).attributes.isEmpty());

        fill(form, 1, 2, "渋谷区");
        // Gender position 1 and age position 2 map through the options to "1" and "20". The local
        // table holds one row per attribute.
        assertEquals(Map.of("gender", "1", "age", "20", "area", "渋谷区"), shop.server.device(token).attributes);
        Cursor info = db().query("tblAppManasysCustomerInfo", new String[]{"attribute_value"}, null, null, null, null, "_id");
        assertEquals(3, info.getCount());
        info.close();
        assertTrue(app().getSharedPreferences("check_flag", 0).getBoolean("isSet", false));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Permissions are granted so that the now-registered collect can reach StampPutActivity.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        card.findViewById(R.id.stamp_bn_tameru).performClick();
        assertEquals(StampPutActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShopDownKeepsTheFormAndARefusalSaysSo() throws Exception {
        String token = shop.registerLocalDevice();
        fill(open(new Intent()), 2, 3, "横浜市");

        shop.server.failModule(app().getString(R.string.module_attribute_list));
        shop.server.failModule(app().getString(R.string.module_attribute_register));
        CustomerAttributeActivity again = open(new Intent());
        LinearLayout fields = again.findViewById(R.id.attribute_form);
        // The failed fetch keeps the definitions and the stored values, so the gender spinner
        // reopens at the position chosen in the first registration.
        assertEquals(2, ((Spinner) fields.findViewWithTag("gender")).getSelectedItemPosition());
        assertEquals("横浜市", ((EditText) fields.findViewWithTag("area")).getText().toString());

        fill(again, 1, 1, "川崎市");
        assertEquals(app().getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        // The refused send leaves the server holding the first registration's area.
        assertEquals("横浜市", shop.server.device(token).attributes.get("area"));
        assertEquals(false, again.isFinishing());
    }
}
