/*
 * Plain holder for a region's id, its name and an untyped list of cities, each set through a
 * setter.
 */
package app.data;

import java.util.ArrayList;

public class Region {
    private int id;
    private String name;
    private ArrayList cities;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCities(ArrayList cities) {
        this.cities = cities;
    }
}
