/*
 * Abstract base activity that gets a phone number from the device contacts and hands it to a
 * ContactPickListener. Calling setPickListener stores the listener and runs
 * checkContactPermission, which reads the stored "request_contact" preference to pick between a
 * rationale dialog, a denied dialog, the system permission request, or pickContact. pickContact
 * either opens an in-app searchable bottom sheet (config "custom_contact_list" true) or the system
 * contact picker, whose result handlePickResult reads. The in-app list is cached as JSON under the
 * "contact_list" preference; it is reloaded on create, restart and resume, and rebuilt by a
 * background ContactLoadTask when the cache is empty.
 */
package com.w38s;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.ContactListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.DialogBuilder;

import app.model.ConfigStore;
import app.model.BankItem;

import utils.ToastHelper;

import com.google.android.material.color.MaterialColors;
import androidx.activity.result.contract.ActivityResultContracts;

public abstract class ContactPickerActivity extends BaseActivity {
    /**
     * Registered in onCreate; its result goes to handlePickResult.
     */
    private ActivityResultLauncher pickContactLauncher;
    /**
     * BankItem list shared by loadSavedContacts, showContactDialog and applyLoadedContacts;
     * created empty in onCreate and replaced by the list a ContactLoadTask returns.
     */
    protected ArrayList contacts;
    /**
     * Registered in onCreate; the grant or denial goes to onPermissionResult.
     */
    private ActivityResultLauncher requestPermissionLauncher;
    /**
     * The sheet most recently built by showContactDialog, kept so onContactPicked can dismiss it
     * after a tap.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Receiver of the chosen number; while null, results from both the system picker and the
     * in-app list are dropped.
     */
    ContactPickerActivity.ContactPickListener pickListener;

    /**
     * Builds a fresh adapter over the given list each time it is called; after every edit the
     * whole search text is passed to the adapter's Filter, and taps on a row go to
     * onContactPicked.
     */
    private void setupSearch(EditText editTextSearch, RecyclerView recyclerView, ArrayList contactList) {
        ContactListAdapter adapter = new ContactListAdapter(contactList, this::onContactPicked);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s.toString());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void showContactDialog() {
        View view = View.inflate(context, R.layout.contact_list_dialog, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
        }
        EditText editTextSearch = view.findViewById(R.id.search);
        LinearLayout progressLayout = view.findViewById(R.id.progressLayout);
        // Search stays off until an adapter is attached, so no text can be typed before filtering
        // is possible.
        editTextSearch.setEnabled(false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // Refills the list from the cache first, so a non-empty cache opens the sheet at once with
        // no provider query.
        loadSavedContacts();
        if (contacts != null && !contacts.isEmpty()) {
            editTextSearch.setEnabled(true);
            setupSearch(editTextSearch, recyclerView, contacts);
        } else {
            // Empty cache: show the progress row and query the provider in the background; the
            // callback hides the progress, caches the result and enables search.
            progressLayout.setVisibility(View.VISIBLE);
            (new ContactLoadTask(context, contacts -> applyLoadedContacts(progressLayout, editTextSearch, recyclerView, contacts))).execute(new Void[0]);
        }

        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);

        // The peek height is set in the show listener, once the dialog holds the inflated view, so
        // the view's height is read at that point.
        bottomSheet.setOnShowListener(dialog -> setupBottomSheet(view, toolbar, dialog));
        bottomSheet.show();
    }

    /**
     * With the config flag false (the default) the system picker is opened on the phone-number
     * table, so the returned Uri names a single phone row rather than a whole contact.
     */
    private void pickContact() {
        if((boolean) config.getConfig("custom_contact_list", false)) {
            showContactDialog();
        } else {
            hideKeyboard();
            Intent pickIntent = new Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            );
            pickContactLauncher.launch(pickIntent);
        }
    }

    /**
     * From API 23 on, the cache is used only while READ_CONTACTS is granted; without it the list
     * and the cached JSON are both cleared. Below API 23 the permission is granted at install
     * time, so the same load runs without a check.
     */
    private void loadSavedContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Load saved contacts
                String savedContactsJson = config.getPrefs().getString("contact_list", null);
                if (savedContactsJson == null) return;
                // Stops when the list already has entries, so the repeated calls from onCreate,
                // onRestart and onResume never append the cached items twice.
                if (contacts != null && !contacts.isEmpty()) return;
                try {
                    JSONArray savedContactsArray = new JSONArray(savedContactsJson);
                    for (int i = 0; i < savedContactsArray.length(); i++) {
                        JSONObject contactJson = savedContactsArray.getJSONObject(i);
                        contacts.add(
                                new BankItem()
                                .setName(contactJson.getString("name"))
                                .setPhone(contactJson.getString("phone"))
                                .setImageUrl(contactJson.getString("photo"))
                        );
                    }
                } catch (JSONException e) {
                    // A malformed cache drops any rows already parsed and deletes the key, so the
                    // next showContactDialog falls back to a fresh provider query.
                    contacts.clear();
                    config.getPrefs().edit().remove("contact_list").apply();
                }
            } else {
                // Without contact access the cached list is discarded
                contacts.clear();
                config.getPrefs().edit().remove("contact_list").apply();
            }
        } else {
            // Load saved contacts
            String savedContactsJson = config.getPrefs().getString("contact_list", null);
            // Same cache load as the branch above, without a permission check.
            if (savedContactsJson == null) return;
            if (contacts != null && !contacts.isEmpty()) return;
            try {
                JSONArray savedContactsArray = new JSONArray(savedContactsJson);
                for (int i = 0; i < savedContactsArray.length(); i++) {
                    JSONObject contactJson = savedContactsArray.getJSONObject(i);
                    contacts.add(new BankItem()
                            .setName(contactJson.getString("name"))
                            .setPhone(contactJson.getString("phone"))
                            .setImageUrl(contactJson.getString("photo"))
                    );
                }
            } catch (JSONException e) {
                contacts.clear();
                config.getPrefs().edit().remove("contact_list").apply();
            }
        }
    }

    /**
     * Picks from the in-app list pass only the phone number; name and photo are null, unlike the
     * system picker path.
     */
    private void onContactPicked(int position, BankItem selectedContact) {
        if (pickListener != null) {
            pickListener.onContactChosen(selectedContact.getPhone(), null, null);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    /**
     * Runs on the main thread from the task's post-execute step. A JSON failure while caching is
     * only logged, and the list is still stored in the field and shown, so later opens reuse it in
     * memory.
     */
    private void applyLoadedContacts(LinearLayout progressLayout, EditText editTextSearch, RecyclerView recyclerView, ArrayList contacts) {
        progressLayout.setVisibility(View.GONE);

        try {
            saveContacts(contacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.contacts = contacts;
        editTextSearch.setEnabled(true);
        setupSearch(editTextSearch, recyclerView, this.contacts);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list must exist before loadSavedContacts adds to it, and activity-result launchers
        // have to be registered before the activity reaches STARTED, which is why both happen
        // here.
        super.onCreate(savedInstanceState);
        contacts = new ArrayList();

        pickContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handlePickResult);
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

        loadSavedContacts();
    }

    private static void dismissDialog(DialogInterface dialog, View view) {
        dialog.dismiss();
    }

    /**
     * design_bottom_sheet is the Material dialog's sheet container; giving it a peek height equal
     * to the content view's height opens the sheet at the full content height. If the container is
     * not found only the back-arrow listener is set.
     */
    private static void setupBottomSheet(View view, Toolbar toolbar, DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(view.getHeight());
        }

        // The toolbar's back arrow closes the sheet.
        toolbar.setNavigationOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Acts only on RESULT_OK with a listener and result data. The Uri's last path segment is
     * matched against _ID in the phone table; the first matching row gives number, name and photo
     * Uri, and the number goes through formatPhoneNumber. No match means no callback. The cursor
     * is closed whether or not a row was found.
     */
    private void handlePickResult(ActivityResult result) {
        if (result.getResultCode() == android.app.Activity.RESULT_OK && pickListener != null && result.getData() != null) {
            Intent data = result.getData();
            Uri contactUri = data.getData();
            if (contactUri != null) {
                // Query the contact info
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                        },
                        ContactsContract.Contacts._ID + "=?",
                        new String[]{contactUri.getLastPathSegment()},
                        null
                );

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String phoneNumber = formatPhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                        pickListener.onContactChosen(phoneNumber, name, photoUri);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Grant goes straight to pickContact. Denial stores request_contact=false, so the next
     * checkContactPermission shows the denied dialog instead of asking the system again, and an
     * error toast is shown.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            pickContact();
        } else {
            ConfigStore.getInstance(context).getPrefs()
                    .edit()
                    .putBoolean("request_contact", false)
                    .apply();

            ToastHelper.makeText(context, getString(R.string.request_contact_message_rejected), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }

    /**
     * Cancel in the rationale dialog stores the same false flag as a system denial.
     */
    private void onPermissionCancel(DialogInterface dialog, int id) {
        ConfigStore.getInstance(context).getPrefs()
                .edit()
                .putBoolean("request_contact", false)
                .apply();
    }

    /**
     * Opens the configured "privacy_url", falling back to "privacy-policy" when it is not set.
     */
    private void openPrivacyPolicy(DialogInterface dialog, int id) {
        ConfigStore.getInstance(context).openLink(config.getConfig("privacy_url", "privacy-policy").toString());
    }

    /**
     * Storing true before rechecking makes checkContactPermission go past the dialogs to the
     * system request or the picker.
     */
    private void onPermissionAccepted(DialogInterface dialog, int id) {
        ConfigStore.getInstance(context).getPrefs()
                .edit()
                .putBoolean("request_contact", true)
                .apply();
        checkContactPermission();
    }

    private static void onPermissionDeclined(DialogInterface dialog, int id) {
    }

    /**
     * Retry from the denied dialog shows the rationale again, whose Next button sets the flag back
     * to true.
     */
    private void onPermissionRetry(DialogInterface dialog, int id) {
        showPermissionRationale();
    }

    /**
     * Uses the "contact" entry of the configured "permission_request_message" object when present,
     * otherwise the bundled string; a read error falls back to the bundled string too. The dialog
     * is not cancelable, so only its buttons close it.
     */
    private void showPermissionRationale() {
        JSONObject requestPermissionMessage = (JSONObject) config.getConfig("permission_request_message", new JSONObject());
        String message;

        try {
            message = requestPermissionMessage.has("contact") ? requestPermissionMessage.getString("contact") : getString(R.string.request_contact_message);
        } catch (JSONException e) {
            message = getString(R.string.request_contact_message);
        }

        (new DialogBuilder(context))
                .setCancelable(false)
                .setTitle(R.string.request_permission)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                .setNeutralButton(R.string.privacy_policy, this::openPrivacyPolicy)
                .setPositiveButton(R.string.next, this::onPermissionAccepted)
                .show();
    }

    /**
     * Shown while request_contact is false; Close has an empty handler, and the other button
     * returns to the rationale.
     */
    private void showPermissionDenied() {
        (new DialogBuilder(context))
                .setTitle(R.string.permission_rejected)
                .setMessage(R.string.request_contact_message_rejected)
                .setNeutralButton(R.string.close, ContactPickerActivity::onPermissionDeclined)
                .setPositiveButton(R.string.request_permission, this::onPermissionRetry)
                .show();
    }

    /**
     * Three states of "request_contact": absent shows the rationale, false shows the denied
     * dialog, true asks the system for READ_CONTACTS when it is missing on API 23+ and otherwise
     * picks. Trace of a first run: key absent, then rationale, then Next stores true, then this
     * runs again, then launcher, then grant, then pickContact.
     */
    private void checkContactPermission() {
        hideKeyboard();
        if (ConfigStore.getInstance(context).getPrefs().contains("request_contact")) {
            if (!ConfigStore.getInstance(context).getPrefs().getBoolean("request_contact", false)) {
                showPermissionDenied();
                return;
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(android.Manifest.permission.READ_CONTACTS);
            } else {
                pickContact();
            }
        } else {
            showPermissionRationale();
        }

    }

    // Keeps digits and dots; a 628 prefix becomes the local 08 prefix
    public static String normalizePhoneNumber(String phoneNumber) {
        // phoneNumber must not be null. The length test runs on the stripped string and is
        // inclusive: "+62 812-3456-7890" becomes "6281234567890" (13 chars) and then
        // "081234567890". An empty string comes back unchanged.
        if (!phoneNumber.isEmpty()) {
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
            if (phoneNumber.length() >= 10 && phoneNumber.length() <= 14 && phoneNumber.startsWith("628")) {
                phoneNumber = "08" + phoneNumber.substring(3);
            }
        }
        return phoneNumber;
    }

    /**
     * Overwrites the whole cache. A null photo is stored as "" so that loadSavedContacts, which
     * reads "photo" with getString, finds the key.
     */
    private void saveContacts(ArrayList contacts) throws JSONException {
        JSONArray contactsArray = new JSONArray();

        for (int i = 0; i < contacts.size(); i++) {
            contactsArray.put(new JSONObject()
                    .put("name", ((BankItem) contacts.get(i)).getName())
                    .put("phone", ((BankItem) contacts.get(i)).getPhone())
                    .put("photo", ((BankItem) contacts.get(i)).getImageUrl() != null ? ((BankItem) contacts.get(i)).getImageUrl() : "")
            );
        }

        // Save contacts to SharedPreferences
        config.getPrefs()
                .edit()
                .putString("contact_list", contactsArray.toString())
                .apply();
    }

    /**
     * Each call restarts the permission flow, so every call ends in a dialog, a system request or
     * a picker.
     */
    public void setPickListener(ContactPickerActivity.ContactPickListener listener) {
        pickListener = listener;
        checkContactPermission();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart is always followed by onResume, so this runs twice; the early return on a
        // filled list makes the second call do nothing.
        loadSavedContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSavedContacts();
    }

    /**
     * Public and non-final, so a subclass that overrides it changes the numbers handlePickResult
     * delivers; the in-app list path normalises directly and is not affected.
     */
    public String formatPhoneNumber(String phoneNumber) {
        return normalizePhoneNumber(phoneNumber);
    }

    /**
     * The caret is moved to the end only while the field has focus.
     */
    public void setTextKeepCursor(EditText editText, String text) {
        editText.setText(text);
        if (!editText.isFocused()) return;
        editText.setSelection(text.length());
    }

    /**
     * name and photoUri are null when the pick came from the in-app list.
     */
    public interface ContactPickListener {
        void onContactChosen(String phoneNumber, String name, String photoUri);
    }

    /**
     * Static nested task holding only the Context it is given. The provider queries run in the
     * background, then sorting and the callback run on the main thread.
     */
    private static class ContactLoadTask extends AsyncTask {
        private final Context context;
        private final ContactsLoadedListener listener;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadContacts((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object contacts) {
            deliverResults((ArrayList) contacts);
        }

        /**
         * Walks every contact row; for those flagged with a phone it queries that contact's phone
         * rows. Each distinct normalised number becomes its own BankItem with the same name and
         * photo. For example, "+62 812 3456 7890" and "081234567890" on one contact both give
         * "081234567890", so one item is kept. Duplicates are removed only within a contact, not
         * across contacts.
         */
        protected ArrayList loadContacts(Void... params) {
            ArrayList<BankItem> contacts = new ArrayList<>();
            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null
            );

            // A null cursor counts as zero rows, so an empty list is returned.
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhoneNumber > 0) {
                        // Query for phone numbers
                        Cursor phoneCursor = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId},
                                null
                        );

                        List<String> phones = new ArrayList<>();
                        while (phoneCursor.moveToNext()) {
                            String phoneNumber = normalizePhoneNumber(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                            // Add phone numbers only if they are not duplicates
                            if (!phones.contains(phoneNumber)) {
                                phones.add(phoneNumber);
                                contacts.add(new BankItem()
                                        .setName(contactName)
                                        .setPhone(phoneNumber)
                                        .setImageUrl(photoUri)
                                );
                            }
                        }
                        phoneCursor.close();
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return contacts;
        }

        /**
         * Sorts with String.compareTo, which compares char values, so uppercase names come before
         * lowercase ones ("Zed" before "adi"), before the listener gets the list.
         */
        protected void deliverResults(ArrayList contacts) {
            super.onPostExecute(contacts);

            Collections.sort(contacts, ContactLoadTask::compareByName);
            listener.onContactsLoaded(contacts);
        }

        public ContactLoadTask(Context context, ContactLoadTask.ContactsLoadedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public interface ContactsLoadedListener {
            void onContactsLoaded(ArrayList contacts);
        }

        private static int compareByName(BankItem contact1, BankItem contact2) {
            return contact1.getName().compareTo(contact2.getName());
        }
    }
}
