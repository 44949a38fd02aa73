package de.nordezo.lovibond.object;

/**
 * Mutable holder for one user. passwordHash is stored as given; nothing here hashes or checks it.
 */
public class User {
    long id;
    String name;
    String passwordHash;
    int visible;

    /**
     * Leaves name and passwordHash null and id and visible 0.
     */
    public User() {
    }

    /**
     * Takes no id, so id stays 0 until setId is called.
     */
    public User(String name, String passwordHash, int visible) {
        this.name = name;
        this.passwordHash = passwordHash;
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

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
