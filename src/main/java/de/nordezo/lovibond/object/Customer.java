package de.nordezo.lovibond.object;

/**
 * Mutable holder for one customer. city_id is the id of the customer's city, and nothing here
 * checks that such a city exists.
 */
public class Customer {
    long id;
    String name;
    int city_id;
    int visible;

    /**
     * Leaves name null and id, city_id and visible 0.
     */
    public Customer() {
    }

    /**
     * Takes no id, so id stays 0 until setId is called.
     */
    public Customer(String name, int city_id, int visible) {
        this.name = name;
        this.city_id = city_id;
        this.visible = visible;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
