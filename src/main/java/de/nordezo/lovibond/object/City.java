package de.nordezo.lovibond.object;

/**
 * Mutable holder for one city. Customers and locations point at a city through its id.
 */
public class City {
    long id;
    String name;
    int visible;

    /**
     * Leaves name null and id and visible 0.
     */
    public City() {
    }

    /**
     * Takes no id, so id stays 0 until setId is called.
     */
    public City(String name, int visible) {
        this.name = name;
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

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
