/*
 * Robolectric tests of the icon at the end of OrderActivity's customer-id field, which opens a
 * different tool depending on the product's customer_id label: contacts for "ID Pelanggan", a
 * barcode scanner sheet for "Scan Barcode Kartu", a calendar for "Tanggal Lahir". Each test seeds
 * ConfigStore with one product, voucher and validator through openOrder, launches the screen, taps
 * the icon, and checks the text that lands in the customerID field. Permission results are
 * delivered by hand with onRequestPermissionsResult. The contacts come from an in-memory SQLite
 * ContentProvider registered under the ContactsContract authority.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CalendarView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.SourceData;
import com.vmd.vandopulsa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.function.Predicate;

import app.model.ConfigStore;
import scanner.BarcodeScannerView;

/** The order screen's customer-id icon: contact sheet, barcode scanner, calendar. */
@RunWith(RobolectricTestRunner.class)
public class OrderFieldsTest {
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Shared with ConfigStore and the contact and permission setup, so seeded data and granted
     * permissions are seen by the launched screen.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Opens the order screen of a product whose customer-id field carries the given label. */
    private OrderActivity openOrder(String customerIdLabel) throws Exception {
        ConfigStore config = ConfigStore.getInstance(context);
        // An empty config clears any earlier settings before the product, voucher and validator
        // are saved.
        config.saveConfig(new JSONObject());
        // use_phone_number is false, so the screen shows the customer-id field, and its label is
        // the one passed in.
        config.saveProducts(new JSONArray().put(new JSONObject("{id:tes,name:Tes,image:'',use_phone_number:false}").put("labels", new JSONObject("{provider:Layanan,voucher:Nominal}")
                .put("customer_id", customerIdLabel))));
        config.saveVouchers("tes", new JSONArray("[{id:1,product_id:tes,provider_id:1,provider_name:Tes,name:'Tes 10',price:10000,status:1}]"));
        // Numbers starting with 08 map to provider 1, the provider of the single voucher.
        config.saveValidators(new JSONArray("[{regex:'^08',providers:[1]}]"));
        OrderActivity order = app.launch(OrderActivity.class, new Intent().putExtra("product_id", "tes"));
        // The wait result is not asserted; tests go on even if the field never shows.
        app.waitFor(() -> customerIdLayout(order).getVisibility() == View.VISIBLE);
        return order;
    }

    private static TextInputLayout customerIdLayout(OrderActivity order) {
        // The EditText sits two levels inside its TextInputLayout, so the layout is the
        // grandparent.
        return (TextInputLayout) order.findViewById(R.id.customerID).getParent().getParent();
    }

    private static String customerId(OrderActivity order) {
        return ((EditText) order.findViewById(R.id.customerID)).getText().toString();
    }

    private static void clickIcon(OrderActivity order) {
        // The end icon is reached by the Material library's id inside the layout.
        customerIdLayout(order).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
    }

    @Test
    public void contactFromInAppSheetFillsCustomerId() throws Exception {
        // Registers Contacts so the app's queries on ContactsContract URIs go to its tables.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Wati gets two phone rows, Andi one.
        Contacts.add(context, "Wati", "+62 813-1111-2222", "0813 1111 2222");
        Contacts.add(context, "Andi", "081298765432");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        OrderActivity order = openOrder("ID Pelanggan");

        clickIcon(order);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        // Two contacts give two rows even with three phone rows; Andi comes first.
        assertTrue(app.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2));
        assertEquals("Andi", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        ((EditText) sheet.findViewById(R.id.search)).setText("wat");
        // "wat" narrows to Wati alone.
        assertTrue(app.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        // Both of Wati's numbers come down to 081311112222: "+62 813-1111-2222" without its
        // non-digits is 6281311112222, with 62 replaced by 0.
        assertEquals("081311112222", customerId(order));
        assertFalse(sheet.isShowing());
        // The read contacts are kept in prefs under contact_list.
        assertTrue(ConfigStore.getInstance(context).getPrefs().getString("contact_list", "").contains("Wati"));
    }

    @Test
    public void deniedContactPermissionShowsRejection() throws Exception {
        OrderActivity order = openOrder("ID Pelanggan");
        // With request_contact set, the tap asks for the permission right away.
        ConfigStore.getInstance(context).getPrefs().edit().putBoolean("request_contact", true).apply();

        clickIcon(order);
        int code = shadowOf(order).getLastRequestedPermission().requestCode;
        // Robolectric only records permission requests, so the denial is delivered by hand with
        // the recorded request code.
        order.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        app.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(order.getString(R.string.request_contact_message_rejected), ShadowToast.getTextOfLatestToast());
        // A denial clears request_contact and leaves the field empty.
        assertFalse(ConfigStore.getInstance(context).getPrefs().getBoolean("request_contact", true));
        assertEquals("", customerId(order));
    }

    @Test
    public void barcodeScannedFromStillImageFillsCustomerId() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        OrderActivity order = openOrder("Scan Barcode Kartu");

        clickIcon(order);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        app.waitFor(() -> true);
        BarcodeScannerView scanner = (BarcodeScannerView) ((ViewGroup) sheet.findViewById(R.id.content_frame)).getChildAt(0);
        // Builds a QR image of the card number and has the scanner's own decoder read it, as a
        // camera frame would be read.
        BitMatrix code = new QRCodeWriter().encode("5123-7788-0042", BarcodeFormat.QR_CODE, 240, 240);
        // An NV21 frame is a full-size luminance plane followed by chroma half that size, so 240 x
        // 240 x 3/2 bytes.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int i = 0; i < 240 * 240; i++) {
            // Only the luminance plane is filled: 0 for dark modules, 255 for light, going row by
            // row (i / 240 is the row, i % 240 the column).
            frame[i] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
        }
        // Rotation 0 and a crop of the whole frame keep the image as drawn.
        SourceData still = new SourceData(frame, 240, 240, ImageFormat.NV21, 0);
        still.setCropRect(new Rect(0, 0, 240, 240));
        // The decoder comes from the view's own factory with empty hints, so it decodes the way
        // live scanning would.
        Result result = scanner.getBarcodeView().getDecoderFactory().createDecoder(new HashMap<>()).decode(still.createSource());
        // Passing the result to barcodeResult fills the field and closes the sheet.
        scanner.barcodeResult(new BarcodeResult(result, still));

        assertEquals("5123-7788-0042", customerId(order));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void deniedCameraKeepsScannerClosed() throws Exception {
        OrderActivity order = openOrder("Scan Barcode Kartu");

        clickIcon(order);
        // The camera request uses code 101, which the denial below answers.
        assertEquals(101, shadowOf(order).getLastRequestedPermission().requestCode);
        order.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denied camera no dialog is ever shown, so the scanner sheet never opens.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappedDateFillsCustomerId() throws Exception {
        OrderActivity order = openOrder("Tanggal Lahir");

        clickIcon(order);
        Dialog dialog = ShadowDialog.getLatestDialog();
        app.waitFor(() -> true);
        // The CalendarView is looked up in the dialog's window, since its id is not used.
        CalendarView calendar = (CalendarView) find(dialog.getWindow().getDecorView(), v -> v instanceof CalendarView);
        Calendar today = Calendar.getInstance();
        // The calendar's current date gives the month and year expected in the result.
        today.setTimeInMillis(calendar.getDate());
        // The month on screen among the day picker's pages, which also hold its neighbours.
        View month = find(calendar, v -> v.getClass().getSimpleName().equals("SimpleMonthView") && v.getLeft() == ((View) v.getParent()).getScrollX());
        // The month view's accessibility provider uses day numbers as virtual view ids, so
        // clicking id 7 taps day 7.
        month.getAccessibilityNodeProvider().performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null);

        // The field gets day/month/year with two-digit day and month; Calendar.MONTH counts from
        // 0, so MONTH 2 becomes "03".
        assertEquals(String.format("07/%02d/%d", today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)), customerId(order));
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first, testing a view before its children, returning the first match or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The device's contacts provider: contacts and their phone rows, as the platform's columns name them. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database that lasts as long as the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table contacts (_id integer primary key, display_name text, photo_uri text, has_phone_number integer)");
            // The columns use the platform's names; data1 is the name behind Phone.NUMBER.
            db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text, display_name text, photo_uri text)");
            return true;
        }

        /** Adds a contact with its numbers; returns the id of its last phone row. */
        static long add(Context context, String name, String... numbers) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
            // The provider returns the content URI with the new row id appended, which parseId
            // reads back.
            long id = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
            // Stays 0 when no numbers are given.
            long phoneId = 0;
            for (String number : numbers) {
                ContentValues phone = new ContentValues();
                phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
                phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                phone.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
                phoneId = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone));
            }
            return phoneId;
        }

        private static String table(Uri uri) {
            // Paths under /contacts go to the contacts table; any other path, such as the phone
            // URI, goes to phones.
            return uri.getPath().startsWith("/contacts") ? "contacts" : "phones";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection, arguments and sort are passed to SQLite as given, with no grouping.
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns -1 on failure, which would then end up as the appended id.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
