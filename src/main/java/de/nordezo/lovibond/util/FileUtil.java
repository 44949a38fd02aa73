/*
 * Builds timestamped CSV export paths, writes measurements to semicolon-separated CSV files, and
 * turns file paths into content URIs for sharing. Both public write methods follow the same order:
 * open a writer on the path, write the header row from Utility, write one row per measurement,
 * then close. Each row comes from the measurement's own stored semicolon string. Non-NFC rows are
 * reordered by Utility.resortCSVEntries before writing.
 */
package de.nordezo.lovibond.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.opencsv.CSVWriter;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.Utility;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.Measurement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtil {
    /**
     * The pattern uses only digits, hyphens and underscores, so the timestamp adds no colons or
     * spaces to the file names built below.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);

    private static String getTimestampStr() {
        return simpleDateFormat.format(new Date());
    }

    public static String getDefaultMeasurementFilePath(Measurement m) {
        // STORAGE_FOLDER is prefixed with no separator added, and the id plus the current second
        // make the name unique per export.
        return Constants.STORAGE_FOLDER + "aqualx_measurement_" + m.getId() + "_" + getTimestampStr() + ".csv";
    }

    public static String getDefaultChartMeasurementFilePath(Chart c) {
        return Constants.STORAGE_FOLDER + "aqualx_chart_" + c.getId() + "_" + getTimestampStr() + ".csv";
    }

    public static String getDefaultFilteredMeasurementFilePath() {
        return Constants.STORAGE_FOLDER + "aqualx_filtered_measurements_" + getTimestampStr() + ".csv";
    }

    public static void writeMeasurementsToCsv(List<Measurement> measurements, String filePath) throws IOException {
        CSVWriter writer = getCsvWriter(filePath);
        writeCsvHeader(writer);
        writeMeasurementsToCsv(writer, measurements);
        // Closing flushes the writer's buffered rows to the file, so rows can be missing from the
        // file until this runs.
        writer.close();
    }

    public static void writeMeasurementToCsv(Measurement m, String filePath) throws IOException {
        CSVWriter writer = getCsvWriter(filePath);
        writeCsvHeader(writer);
        writeMeasurementToCsv(writer, m);
        writer.close();
    }

    private static CSVWriter getCsvWriter(String filePath) throws IOException {
        // FileWriter replaces any existing file at the path. The ';' separator matches the split
        // used for the header and for each row.
        return new CSVWriter(new FileWriter(filePath), ';');
    }

    private static void writeCsvHeader(CSVWriter writer) {
        // The header string is split into one column per entry, matching the row layout that the
        // row writer produces.
        writer.writeNext(Utility.getCSVHeader().split(";"));
    }

    private static void writeMeasurementsToCsv(CSVWriter writer, List<Measurement> measurements) {
        for (Measurement m : measurements) {
            writeMeasurementToCsv(writer, m);
        }
    }

    /**
     * Splits the stored CSV string into fields; for range "0;10" and csv "a;0;10;b" the string
     * becomes "a;0/10;b", giving three fields instead of four.
     */
    private static String[] parseCsvCompat(Measurement m) {
        String csv = m.getCsvValue();
        String range = m.getRange();

        // A range containing ';' would be split apart, so its separators are replaced with '/'.
        if (range.contains(";") && csv.contains(range)) {
            String replacement = range.replace(';', '/');
            csv = csv.replace(range, replacement);
        }
        return csv.split(";");
    }

    private static void writeMeasurementToCsv(CSVWriter writer, Measurement m) {
        String[] csvEntries = parseCsvCompat(m);

        // Only an isNFC value of exactly 1 keeps the stored order; any other value sends the
        // fields through resortCSVEntries.
        if (m.getIsNFC() == 1) {
            // NFC measurement entries are written in their original order.
            writer.writeNext(csvEntries);
        } else {
            writer.writeNext(Utility.resortCSVEntries(csvEntries));
        }
    }

    public static Uri getUriForFile(Context context, String filePath) {
        return getUriForFile(context, new File(filePath));
    }
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        return FileProvider.getUriForFile(context, "de.nordezo.lovibond.fileprovider", file);
    }

}
