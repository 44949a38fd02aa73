/*
 * Holds the settings of one chart as a mutable bean: a name, start and end dates kept as plain
 * strings, a float value scale with an ideal value and upper and lower warning levels, a method
 * id, a location id and the list of measurements it shows. Nothing is computed or checked here;
 * each constructor and setter copies its argument into a field, and each getter hands the field
 * back. The fields have package access, so other classes in this package can read or write them
 * without going through the accessors.
 */
package de.nordezo.lovibond.object;

import java.util.List;

public class Chart {

    /**
     * Stays 0 when the constructor without an id is used, until setId assigns one.
     */
    long id;
    String name;
    /**
     * Both dates are kept as text exactly as given; no format is parsed or enforced, and nothing
     * checks that the start comes before the end.
     */
    String date_start;
    String date_end;
    /**
     * The five float bounds are independent: nothing keeps min_value below max_value or the
     * warning levels between them, so a caller that needs that order must ensure it itself.
     */
    float max_value;
    float min_value;
    float ideal_value;
    float top_warn_value;
    float bottom_warn_value;
    int method_id;
    int location_id;
    /**
     * The list reference itself is stored, so changes made through the caller's list, or through
     * the one getMeasurements returns, show up in this chart; it is null after the no-argument
     * constructor until setMeasurements is called.
     */
    List<Measurement> measurements;
    /**
     * visible, diff_code, citation_code and lines_visible are stored as plain ints with no range
     * check.
     */
    int visible;
    int diff_code;
    int citation_code;
    int lines_visible;

    /**
     * Leaves every field at its Java default, 0 for the numbers and null for the strings and the
     * list, so the getters return those defaults until the setters are called.
     */
    public Chart() {
    }

    public Chart(long id, String name, String date_start, String date_end, float max_value, float min_value, float ideal_value,
                 float top_warn_value, float bottom_warn_value, int method_id, int location_id,
                 List<Measurement> measurements, int visible, int diff_code, int citation_code, int lines_visible) {
        this.id = id;
        this.name = name;
        this.date_start = date_start;
        this.date_end = date_end;
        this.max_value = max_value;
        this.min_value = min_value;
        this.ideal_value = ideal_value;
        this.top_warn_value = top_warn_value;
        this.bottom_warn_value = bottom_warn_value;
        this.method_id = method_id;
        this.location_id = location_id;
        this.measurements = measurements;
        this.visible = visible;
        this.diff_code = diff_code;
        this.citation_code = citation_code;
        this.lines_visible = lines_visible;
    }

    /**
     * Same as the full constructor but without an id, which then stays 0.
     */
    public Chart(String name, String date_start, String date_end, float max_value, float min_value, float ideal_value,
                 float top_warn_value, float bottom_warn_value, int method_id,
                 int location_id, List<Measurement> measurements, int visible, int diff_code, int citation_code, int lines_visible) {
        this.name = name;
        this.date_start = date_start;
        this.date_end = date_end;
        this.max_value = max_value;
        this.min_value = min_value;
        this.ideal_value = ideal_value;
        this.top_warn_value = top_warn_value;
        this.bottom_warn_value = bottom_warn_value;
        this.method_id = method_id;
        this.location_id = location_id;
        this.measurements = measurements;
        this.visible = visible;
        this.diff_code = diff_code;
        this.citation_code = citation_code;
        this.lines_visible = lines_visible;
    }

    @SuppressWarnings("unused")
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


    public String getDate_start() {
        return date_start;
    }

    public void setDate_start(String date_start) {
        this.date_start = date_start;
    }


    public String getDate_end() {
        return date_end;
    }

    public void setDate_end(String date_end) {
        this.date_end = date_end;
    }

    public float getMax_value() {
        return max_value;
    }

    public void setMax_value(float max_value) {
        this.max_value = max_value;
    }

    public float getMin_value() {
        return min_value;
    }

    public void setMin_value(float min_value) {
        this.min_value = min_value;
    }

    public float getIdeal_value() {
        return ideal_value;
    }

    @SuppressWarnings("unused")
    public void setIdeal_value(float ideal_value) {
        this.ideal_value = ideal_value;
    }

    public float getTop_warn_value() {
        return top_warn_value;
    }

    @SuppressWarnings("unused")
    public void setTop_warn_value(float top_warn_value) {
        this.top_warn_value = top_warn_value;
    }

    public float getBottom_warn_value() {
        return bottom_warn_value;
    }

    @SuppressWarnings("unused")
    public void setBottom_warn_value(float bottom_warn_value) {
        this.bottom_warn_value = bottom_warn_value;
    }

    public int getMethod_id() {
        return method_id;
    }

    public void setMethod_id(int method_id) {
        this.method_id = method_id;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<Measurement> measurements) {
        this.measurements = measurements;
    }

    @SuppressWarnings("unused")
    public int getDiff_code() {
        return diff_code;
    }

    public void setDiff_code(int diff_code) {
        this.diff_code = diff_code;
    }

    @SuppressWarnings("unused")
    public int getCitation_code() {
        return citation_code;
    }

    public void setCitation_code(int citation_code) {
        this.citation_code = citation_code;
    }

    public int getLines_visible() {
        return lines_visible;
    }

    public void setLines_visible(int lines_visible) {
        this.lines_visible = lines_visible;
    }
}
