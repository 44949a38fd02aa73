package de.nordezo.lovibond.object;

/**
 * Mutable holder for one location (spot) of a customer in a city. city_id and customer_id are ids
 * of those rows, and nothing here checks that they exist or belong together.
 */
public class Location {
    long id;
    String name;
    /**
     * Both coordinates are kept as plain strings. Nothing here parses or range-checks them.
     */
    String latitude;
    String longitude;
    int city_id;
    int customer_id;
    /**
     * Kept exactly as given. Padding to six digits, if any, happens before it is set here.
     */
    String code;
    int visible;

    /**
     * Leaves all strings null and id, both foreign keys and visible 0.
     */
    public Location() {
    }

    /**
     * Takes no id, so id stays 0 until setId is called.
     */
    public Location(String name, String latitude, String longitude, int city_id, int customer_id, String code,
                    int visible) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city_id = city_id;
        this.customer_id = customer_id;
        this.code = code;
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

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
