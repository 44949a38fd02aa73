/*
 * Shared static helpers: date and number formats, a single background executor, parsing of a
 * dash-separated date string, and a "diff;citation;method" key built in the same form from a Chart
 * or from a Result with its Measurement. It also builds CSV headers and rows, reorders split CSV
 * rows and locates the export folder. getCSVHeader and getCSVByNFCMeasurement both produce 33
 * semicolon-terminated columns in the same order, so a row lines up under the header.
 * resortCSVEntries takes a row already split into fields and returns it in a different column
 * order.
 */
package de.nordezo.lovibond.constants;

import android.content.Context;
import android.os.Environment;
import android.util.TypedValue;

import de.nordezo.lovibond.R;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.Result;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utility {

    public static Measurement measForGraph;

    /**
     * SimpleDateFormat instances hold mutable parsing state, so these shared ones must not be used
     * by two threads at once. All three use the German locale, with the day first.
     */
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
    public static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);

    /**
     * Formats with at most three decimals and a dot separator, dropping trailing zeros: 1.23456
     * gives "1.235" and 2.0 gives "2".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static int translateDPtoPX(int dp, Context c) {
        // applyDimension multiplies by the display density, and the cast truncates: 15 dp at
        // density 1.5 is 22.5, returned as 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * The third dash-separated piece holds the day and hour with no separator, then ':' minute ':'
     * second. Its first two characters are the day, and the rest up to the first colon is the
     * hour.
     */
    public static Date getDateByContent(String content) {
        try {
            String[] splits = content.split("-");
            // The deprecated Date constructor counts years from 1900 and months from 0, hence
            // these offsets.
            int year = Integer.parseInt(splits[0]) - 1900;
            int month = Integer.parseInt(splits[1]) - 1;

            String[] helper = splits[2].split(":");
            int day = Integer.parseInt(helper[0].substring(0, 2));
            int hour = Integer.parseInt(helper[0].substring(2, helper[0].length()));
            int minute = Integer.parseInt(helper[1]);
            int second = Integer.parseInt(helper[2]);
            return new Date(year, month, day, hour, minute, second);
        } catch (Exception e) {
            // Any parse error, or too few pieces, falls back to the current time, so callers
            // always receive a date.
            return new Date();
        }
    }

    /**
     * Builds "diffCode;citationCode;methodId" in the same shape as getTripleString, so equal
     * strings pair a chart with a result and measurement. Returns null when the chart is null.
     */
    public static String getTripleStringForGraph(Chart chart) {
        if (chart != null)
            return new StringBuilder().append(chart.getDiff_code()).append(";")
                    .append(chart.getCitation_code()).append(";")
                    .append(chart.getMethod_id()).toString();
        else
            return null;
    }

    public static String getTripleString(Result res, Measurement meas) {
        if (res != null && meas != null)
            return new StringBuilder().append(res.getDiffCode()).append(";")
                    .append(meas.getCitation_code()).append(";")
                    .append(meas.getMethod_id()).toString();
        else
            return null;
    }

    /**
     * Builds 33 columns: four result/unit pairs, then codes and firmware, four
     * differentiation/status pairs and the location. Every name ends in ';', including the last.
     */
    public static String getCSVHeader() {
        String resultString = "";

        resultString += "date;";
        resultString += "time;";
        resultString += "instrument serial no.;";
        resultString += "method no.;";
        resultString += "method name;";
        resultString += "range;";
        resultString += "number of results;";
        resultString += "Result 1;";
        resultString += "units and chemical formula 1;";
        resultString += "Result 2;";
        resultString += "units and chemical formula 2;";
        resultString += "Result 3;";
        resultString += "units and chemical formula 3;";
        resultString += "Result 4;";
        resultString += "units and chemical formula 4;";
        resultString += "code no.;";
        resultString += "current instrument firmware version;";
        resultString += "instrument firmware version, at the time of measurement;";
        resultString += "profi-mode;";
        resultString += "user-cal;";
        resultString += "result major id number;";
        resultString += "consecutive stored test no.;";
        resultString += "citation code;";
        resultString += "result differentiation code 1;";
        resultString += "result status code 1;";
        resultString += "result differentiation code 2;";
        resultString += "result status code 2;";
        resultString += "result differentiation code 3;";
        resultString += "result status code 3;";
        resultString += "result differentiation code 4;";
        resultString += "result status code 4;";
        resultString += "latitude (poc);";
        resultString += "longitude (poc);";

        return resultString;

    }

    /**
     * Swaps the column separator for '/', so "0.1;5" becomes "0.1/5" and cannot shift later
     * columns. Null stays null and is later appended as "null".
     */
    private static String escapeCsvValue(String stringValue) {
        if (stringValue == null)
            return null;

        return stringValue.replace(';', '/');
    }

    /**
     * Fills only the first of the four results; columns 10 to 15 and 26 to 31 stay empty, keeping
     * the 33-column layout of getCSVHeader. Only range and unit pass through escapeCsvValue, and a
     * null field is concatenated as the text "null".
     */
    public static String getCSVByNFCMeasurement(Measurement meas, Device dev, Method method, Result res) {
        String resultString = "";
        try {
            Date d = dateTimeFormat.parse(meas.getDate());

            resultString += dateFormat.format(d) + ";";
            resultString += timeFormat.format(d) + ";";
        } catch (ParseException e) {
            // An unparseable date still writes two empty fields, so the column count stays the
            // same.
            resultString += ";";
            resultString += ";";
        }
        resultString += dev.getSerialNumber() + ";";
        resultString += method.getNumber() + ";";
        resultString += method.getName() + ";";
        resultString += escapeCsvValue(meas.getRange()) + ";";
        resultString += meas.getResult_amount() + ";";
        resultString += res.getResultValue() + ";";
        resultString += escapeCsvValue(res.getUnit()) + ";";
        resultString += ";";
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += meas.getCode_number() + ";";
        // The same device firmware number fills both the current and the at-measurement firmware
        // columns.
        resultString += dev.getFirmwareNumber() + ";";
        resultString += dev.getFirmwareNumber() + ";";
        resultString += meas.getProfi_mode() + ";";
        resultString += meas.getUser_cal() + ";";
        resultString += meas.getMajor_id() + ";";
        resultString += meas.getTest_number() + ";";
        resultString += meas.getCitation_code() + ";";
        resultString += res.getDiffCode() + ";";
        resultString += res.getStatusCode() + ";";
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += ";"; //empty
        resultString += meas.getLatitude() + ";";
        resultString += meas.getLongitude() + ";";

        return resultString;

    }

    /**
     * Output column i takes input column resorting[i]. The table holds 31 fixed indices, and two
     * more point at the input's last two fields, latitude and longitude, giving 33 outputs. An
     * index past the input's end yields "", and an empty input returns null.
     */
    public static String[] resortCSVEntries(String[] entries) {
        int[] resorting = new int[]{10, 11, 1, 4, 5, 6, 15, 18, 19, 22, 23, 26, 27, 30, 31, 13, 2, 3, 8, 9, 7, 12,
                14, 16, 17, 20, 21, 24, 25, 28, 29};

        resorting = Arrays.copyOf(resorting, resorting.length + 2);

        resorting[resorting.length - 2] = entries.length - 2; //lat
        resorting[resorting.length - 1] = entries.length - 1; //long
        System.out.println("Length entries: " + entries.length);

        if (entries.length > 0) {
            String[] resortedEntries = new String[resorting.length];

            // For example, resorting[0] is 10, so output 0 is entries[10]. An input of 12 fields
            // leaves every output mapped to index 12 or above empty.
            for (int i = 0; i < resorting.length; i++) {
                if (entries.length > resorting[i])
                    resortedEntries[i] = entries[resorting[i]];
                else
                    resortedEntries[i] = "";
            }


            int[] latLongDateTime = new int[2];
            int count = 0;
            // Looks for lat/long values repeated in other columns, ignoring case. latLongDateTime
            // has two slots, so only the first two matches are kept.
            for (int i = 0; i < resortedEntries.length; i++) {
                if (i < resortedEntries.length - 2) {
                    if (count < latLongDateTime.length && (resortedEntries[i].equalsIgnoreCase(entries[entries.length - 1]) ||
                            resortedEntries[i].equalsIgnoreCase(entries[entries.length - 2]))) {
                        latLongDateTime[count] = i;
                        count++;
                    }

                }
            }
            // Both matches are blanked only when both were found at positions above 0. A single
            // match, or one at output 0, leaves the row unchanged.
            if (latLongDateTime[0] > 0 && latLongDateTime[1] > 0) {
                resortedEntries[latLongDateTime[0]] = "";
                resortedEntries[latLongDateTime[1]] = "";
            }
            return resortedEntries;

        } else
            return null;
    }

    /**
     * Creates the app-named folder in public Downloads when absent and returns its absolute path
     * without a trailing separator. Returns null when mkdirs fails.
     */
    public static String getStorageFolder(Context c) {
        String folderName = c.getString(R.string.app_name);


        File storage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName);
        if (!storage.exists()) {
            if (!storage.mkdirs()) {
                System.out.println("Failed to create directory.");
                return null;
            } else
                return storage.getAbsolutePath();
        } else
            return storage.getAbsolutePath();

    }
}
