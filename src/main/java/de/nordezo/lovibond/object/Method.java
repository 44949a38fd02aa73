package de.nordezo.lovibond.object;

/**
 * Mutable holder for one test method. The method number is kept as text, and nothing here
 * converts it to a number.
 */
public class Method {
    long id;
    String name;
    String description;
    String number;
    int visible;

    /**
     * Leaves all strings null and id and visible 0.
     */
    public Method() {
    }

    /**
     * Takes no id, so id stays 0 until setId is called.
     */
    public Method(String name, String description, String number, int visible) {
        this.name = name;
        this.description = description;
        this.number = number;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
