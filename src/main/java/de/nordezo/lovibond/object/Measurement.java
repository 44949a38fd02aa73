/*
 * Holds one measurement record as a mutable bean: its name and date text, the method, device,
 * user, customer, city and location ids, a range string, up to four result ids with a result
 * count, a comment, a CSV text, optional coordinates and an NFC marker. Nothing is validated or
 * computed; constructors and setters store values as given, and getters return them. The full
 * constructor sets id to -1 and leaves isNFC at 0, so any other isNFC value must be set afterwards
 * through setIsNFC.
 */
package de.nordezo.lovibond.object;

public class Measurement {
    /**
     * Starts at 0 under both constructors, since neither assigns it; only setIsNFC changes it.
     */
    int isNFC=0;
    /**
     * 0 after the no-argument constructor but -1 after the full one, so code that compares against
     * either value must know which constructor built the object.
     */
    long id;
    String name;
    String date;
    int method_id;
    int device_id;
    /**
     * range, major_id and user_cal are kept as strings without parsing, unlike the int ids around
     * them.
     */
    String range;
    String major_id;
    int profi_mode;
    String user_cal;
    int test_number;
    int code_number;
    int citation_code;
    /**
     * Stored separately from the four result id fields below it; nothing ties this count to how
     * many of them are set, and unset ones stay 0.
     */
    int result_amount;
    int result_id_1;
    int result_id_2;
    int result_id_3;
    int result_id_4;
    int user_id;
    int customer_id;
    int city_id;
    int location_id;
    String comment;
    int visible;
    String csvValue;
    /**
     * Boxed Double rather than double, so both coordinates can be null, for instance after the
     * no-argument constructor; unboxing a null one into a double throws NullPointerException.
     */
    Double latitude;
    Double longitude;

    /**
     * Leaves id and isNFC at 0, the other ints at 0 and every string and coordinate at null.
     */
    public Measurement() {
    }

    /**
     * Copies every argument into its field one for one, in the order of the parameter list, and
     * sets id to -1 instead of taking one as an argument.
     */
    public Measurement(String name, String date, int method_id, int device_id, String range,
                       String major_id, int profi_mode, String user_cal, int test_number, int
                               code_number, int citation_code, int result_amount, int result_id_1,
                       int result_id_2, int result_id_3, int result_id_4, int user_id,
                       int customer_id, int city_id, int location_id, String comment, int visible,
                       String csvValue, Double latitude, Double longitude) {
        this.id = -1;
        this.name = name;
        this.date = date;
        this.method_id = method_id;
        this.device_id = device_id;
        this.range = range;
        this.major_id = major_id;
        this.profi_mode = profi_mode;
        this.user_cal = user_cal;
        this.test_number = test_number;
        this.code_number = code_number;
        this.citation_code = citation_code;
        this.result_amount = result_amount;
        this.result_id_1 = result_id_1;
        this.result_id_2 = result_id_2;
        this.result_id_3 = result_id_3;
        this.result_id_4 = result_id_4;
        this.user_id = user_id;
        this.customer_id = customer_id;
        this.city_id = city_id;
        this.location_id = location_id;
        this.comment = comment;
        this.visible = visible;
        this.csvValue = csvValue;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @SuppressWarnings("unused")
    public long getId() {
        return id;
    }

    /**
     * The only way to replace the -1 or 0 id left by the constructors.
     */
    public void setId(long id) {
        this.id = id;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @SuppressWarnings("unused")
    public int getMethod_id() {
        return method_id;
    }

    public void setMethod_id(int method_id) {
        this.method_id = method_id;
    }

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getMajor_id() {
        return major_id;
    }

    public void setMajor_id(String major_id) {
        this.major_id = major_id;
    }

    public int getProfi_mode() {
        return profi_mode;
    }

    @SuppressWarnings("unused")
    public void setProfi_mode(int profi_mode) {
        this.profi_mode = profi_mode;
    }

    public String getUser_cal() {
        return user_cal;
    }

    public void setUser_cal(String user_cal) {
        this.user_cal = user_cal;
    }

    public int getTest_number() {
        return test_number;
    }

    public void setTest_number(int test_number) {
        this.test_number = test_number;
    }

    public int getCode_number() {
        return code_number;
    }

    public void setCode_number(int code_number) {
        this.code_number = code_number;
    }

    public int getCitation_code() {
        return citation_code;
    }

    @SuppressWarnings("unused")
    public void setCitation_code(int citation_code) {
        this.citation_code = citation_code;
    }

    public int getResult_amount() {
        return result_amount;
    }

    public void setResult_amount(int result_amount) {
        this.result_amount = result_amount;
    }

    public int getResult_id_1() {
        return result_id_1;
    }

    public void setResult_id_1(int result_id_1) {
        this.result_id_1 = result_id_1;
    }

    public int getResult_id_2() {
        return result_id_2;
    }

    public void setResult_id_2(int result_id_2) {
        this.result_id_2 = result_id_2;
    }

    public int getResult_id_3() {
        return result_id_3;
    }

    public void setResult_id_3(int result_id_3) {
        this.result_id_3 = result_id_3;
    }

    public int getResult_id_4() {
        return result_id_4;
    }

    public void setResult_id_4(int result_id_4) {
        this.result_id_4 = result_id_4;
    }

    @SuppressWarnings("unused")
    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }

    public String getComment() {
        return comment;
    }

    @SuppressWarnings("unused")
    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    @SuppressWarnings("unused")
    public String getCsvValue() {
        return csvValue;
    }

    @SuppressWarnings("unused")
    public void setCsvValue(String csvValue) {
        this.csvValue = csvValue;
    }

    /**
     * May return null, as the field is a boxed Double.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns 0 unless setIsNFC has stored another value.
     */
    public int getIsNFC() {
        return isNFC;
    }

    public void setIsNFC(int isNFC) {
        this.isNFC = isNFC;
    }
}
