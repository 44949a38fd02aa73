/*
 * Holds one result as a mutable bean: an id, a difference code, a status code, the value as text,
 * its unit and a visible flag. Constructors and setters store values as given and getters return
 * them; nothing is checked or converted.
 */
package de.nordezo.lovibond.object;

public class Result {
    long id;
    int diffCode;
    int statusCode;
    /**
     * Kept as a string, so no numeric parsing or rounding happens here.
     */
    String resultValue;
    String unit;
    int visible;

    public Result() {
    }

    public Result(long id, int diffCode, int statusCode, String resultValue, String unit, int visible) {
        this.id = id;
        this.diffCode = diffCode;
        this.statusCode = statusCode;
        this.resultValue = resultValue;
        this.unit = unit;
        this.visible = visible;
    }

    /**
     * Same as the full constructor, but the id stays 0 until setId is called.
     */
    public Result(int diffCode, int statusCode, String resultValue, String unit, int visible) {
        this.diffCode = diffCode;
        this.statusCode = statusCode;
        this.resultValue = resultValue;
        this.unit = unit;
        this.visible = visible;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public int getDiffCode() {
        return diffCode;
    }

    public void setDiffCode(int diffCode) {
        this.diffCode = diffCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
