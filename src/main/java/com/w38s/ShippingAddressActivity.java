/*
 * Manages shipping addresses kept in the local shipping_address table. The list is reloaded from
 * the database after every save or delete. Tapping a row opens a form dialog to edit that address,
 * while the add button or the add extra opens the form empty. The form collects the chosen
 * province and city ids in the shared values field through the province and city picks, and save
 * adds the typed fields before inserting or updating. Only one form should be open at a time,
 * since each showForm replaces values.
 */
package com.w38s;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vmd.vandopulsa.R;

import java.util.ArrayList;

import app.checkout.DialogBuilder;
import app.model.City;
import app.model.Region;
import app.model.ShippingAddress;

import util.DatabaseHelper;

public class ShippingAddressActivity extends BaseActivity {
    /**
     * Writable connection opened in onCreate and used for every read and write on this screen.
     */
    SQLiteDatabase database;
    /**
     * Holds the rows newest first. The adapter reads this list directly, so it must be refilled
     * through loadAddresses.
     */
    ArrayList<ShippingAddress> addresses = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Column values for the form being edited, replaced for each form. Province and city ids enter
     * it only through the picks or from an address being edited.
     */
    ContentValues values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_shipping_dialog);
        database = new DatabaseHelper(context).getWritableDatabase();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty subclass wraps each inflated
                // row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.shipping_address_list, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ShippingAddress address = addresses.get(position);
                // Only the first row shows its divider.
                holder.itemView.findViewById(R.id.divider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                ((TextView) holder.itemView.findViewById(R.id.shippingReceiver)).setText(address.getName());
                ((TextView) holder.itemView.findViewById(R.id.shippingPhone)).setText(address.getPhone());
                ((TextView) holder.itemView.findViewById(R.id.shippingAddress)).setText(address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode());
                // Tapping a row opens the form filled with that address.
                holder.itemView.setOnClickListener(v -> showForm(address));
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }
        });
        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.button).setOnClickListener(v -> showForm(null));
        loadAddresses();
        // The add extra opens a blank form straight away, on top of the list.
        if (getIntent().getBooleanExtra("add", false)) showForm(null);
    }

    private void loadAddresses() {
        // Clearing first keeps rows from doubling on each reload.
        addresses.clear();
        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        while (cursor.moveToNext()) {
            addresses.add(ShippingAddress.fromCursor(cursor));
        }
        cursor.close();
        // The empty view is shown only when the table has no rows.
        findViewById(R.id.empty).setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
        // The whole list is rebound, since a save or delete may have changed any row.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void showForm(ShippingAddress address) {
        View view = View.inflate(context, R.layout.shipping_address_form, null);
        TextInputEditText name = view.findViewById(R.id.name);
        TextInputEditText phone = view.findViewById(R.id.phone);
        AutoCompleteTextView province = view.findViewById(R.id.province);
        AutoCompleteTextView city = view.findViewById(R.id.city);
        TextInputEditText postalCode = view.findViewById(R.id.postalCode);
        TextInputEditText street = view.findViewById(R.id.address);
        // regions is shared with the province listener. cities starts empty and is changed only in
        // place, so the city click lambda and each city adapter read its current entries.
        ArrayList regions = config.getRegionals();
        ArrayList cities = new ArrayList();
        // A fresh map drops any picks left over from a previous form.
        values = new ContentValues();
        province.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, regions));
        province.setOnItemClickListener(new ShippingAddressItemClickListener(this, city, postalCode, regions, cities));
        city.setOnItemClickListener((parent, v, position, id) -> onCityClick((City) cities.get(position), postalCode));
        if (address != null) {
            name.setText(address.getName());
            phone.setText(address.getPhone());
            // Passing false stops prefilled text from filtering and opening the dropdown.
            province.setText(address.getProvince(), false);
            city.setText(address.getCity(), false);
            postalCode.setText(address.getPostalCode());
            street.setText(address.getAddress());
            // Seeding the ids lets an edited address be saved without picking the province and
            // city again.
            values.put("province_id", address.getProvinceId());
            values.put("province", address.getProvince());
            values.put("city_id", address.getCityId());
            values.put("city", address.getCity());
            // City choices come from the region whose id matches the saved province id; if none
            // matches, the list stays empty.
            for (Object region : regions) {
                if (((Region) region).getId() == address.getProvinceId()) cities.addAll(((Region) region).getCities());
            }
            city.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, cities));
        }
        DialogBuilder builder = new DialogBuilder(context);
        builder.setView(view);
        // The null listener here is replaced after show, which keeps the dialog open when
        // validation fails.
        builder.setPositiveButton("Simpan", null);
        builder.setNegativeButton(R.string.cancel, null);
        // Delete appears only when editing an existing address.
        if (address != null) builder.setNeutralButton("Hapus", (dialog, which) -> delete(address));
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, so this must come after
        // show. The inputs are passed in the order that save reads by index.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save(dialog, address, new EditText[]{name, phone, province, city, postalCode, street}));
    }

    /**
     * Handles a province pick. position indexes regions, and that region's id and name go into
     * values. The old city id and name are removed because they belonged to the previous province.
     * The shared cities list is refilled in place, and the city text, its adapter and the postal
     * code are reset, so a city must be picked again.
     */
    static void onProvinceClick(ShippingAddressActivity activity, AutoCompleteTextView city, TextInputEditText postalCode, ArrayList regions, ArrayList cities, AdapterView parent, View view, int position, long id) {
        Region region = (Region) regions.get(position);
        activity.values.put("province_id", region.getId());
        activity.values.put("province", region.getName());
        activity.values.remove("city_id");
        activity.values.remove("city");
        cities.clear();
        cities.addAll(region.getCities());
        city.setText("", false);
        city.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, cities));
        postalCode.setText("");
    }

    private void onCityClick(City city, TextInputEditText postalCode) {
        values.put("city_id", city.getId());
        values.put("city", city.getName());
        // The postal code field is filled from the city's own code and can still be edited
        // afterwards.
        postalCode.setText(String.valueOf(city.getPostalCode()));
    }

    private void save(AlertDialog dialog, ShippingAddress address, EditText[] inputs) {
        for (EditText input : inputs) {
            // Each input must sit two levels inside a TextInputLayout, which holds its hint and
            // error.
            TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
            if (input.getText().toString().trim().isEmpty()) {
                // Stops at the first empty or all-blank field and puts that field's hint into the
                // error text in place of {FIELD}. Fields after it are not checked.
                layout.setError(getString(R.string.error_field_empty).replace("{FIELD}", layout.getHint()));
                return;
            }
            // A filled field loses any error left from an earlier attempt.
            layout.setError(null);
        }
        // The province and city text (inputs 2 and 3) are not copied here; their names and ids
        // come from the picks already in values.
        values.put("name", inputs[0].getText().toString());
        values.put("phone", inputs[1].getText().toString());
        values.put("postal_code", inputs[4].getText().toString());
        values.put("address", inputs[5].getText().toString());
        // A new address is inserted, and an edited one is updated by its id.
        if (address == null) {
            database.insert("shipping_address", null, values);
        } else {
            database.update("shipping_address", values, "id=?", new String[]{String.valueOf(address.getId())});
        }
        // The dialog closes only after a valid save, and the list reloads to show the change.
        dialog.dismiss();
        loadAddresses();
    }

    private void delete(ShippingAddress address) {
        // Deletes by id and reloads the list; the neutral button has already closed the dialog.
        database.delete("shipping_address", "id=?", new String[]{String.valueOf(address.getId())});
        loadAddresses();
    }
}
