/*
 * Named region with an id and a list of its City entries. toString gives the name, and getCities
 * returns the stored list itself, so changes made to that list show through the Region.
 */
package app.model;

import java.util.ArrayList;

public class Region {
    private int id;
    private String name;
    private ArrayList<City> cities;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<City> getCities() {
        return this.cities;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
