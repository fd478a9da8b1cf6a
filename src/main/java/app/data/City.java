/*
 * Plain holder for a city's id, name and numeric postal code, each filled through a setter.
 */
package app.data;

public class City {
    private int id;
    private String name;
    private int postalCode;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
