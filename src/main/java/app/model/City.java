/*
 * Plain city record with an id, a name and a numeric postal code; toString returns only the name,
 * so any component that renders items through toString shows the name.
 */
package app.model;

public class City {
    private int id;
    private String name;
    private int postalCode;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getPostalCode() {
        return this.postalCode;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
