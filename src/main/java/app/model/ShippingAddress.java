/*
 * One saved delivery address: recipient name and phone, province and city each as an id plus a
 * name, a postal code and the street address. Instances are built either through setters or by
 * fromCursor, which reads one row of a database query by column name. The postal code is kept as
 * text here, unlike the integer in City.
 */
package app.model;

import android.database.Cursor;

public class ShippingAddress {
    private int id;
    private String name;
    private String phone;
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    private String postalCode;
    private String address;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProvinceId() {
        return this.provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return this.province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityId() {
        return this.cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The address in the cursor's current row of the shipping_address table. */
    public static ShippingAddress fromCursor(Cursor cursor) {
        // The cursor must already sit on a valid row; this method neither moves nor closes it, so
        // the caller keeps ownership of it.
        ShippingAddress address = new ShippingAddress();
        // Columns are found by name, so their order in the query does not matter, but all nine
        // names must be present in the result set.
        address.setId(cursor.getInt(cursor.getColumnIndex("id")));
        address.setName(cursor.getString(cursor.getColumnIndex("name")));
        address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
        address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
        address.setCity(cursor.getString(cursor.getColumnIndex("city")));
        // Read with getString, so a postal code stored as text keeps any leading zeros.
        address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        return address;
    }
}
