package de.nordezo.lovibond.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Opens the system share chooser for files. Nothing here checks that the files exist.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * Shares one CSV file. The file is exposed through FileUtil.getUriForFile, which throws
     * IllegalArgumentException for a path outside the FileProvider's configured folders.
     */
    public static void shareFile(Activity activity, String filePath, String subject, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriForFile(activity, filePath));
        startChooser(activity, intent, subject, text, chooserTitle);
    }

    /**
     * Shares several content URIs at once, for example an image and a CSV file, so the type is
     * left as any.
     */
    public static void shareFiles(Activity activity, ArrayList<Uri> uris, String subject, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startChooser(activity, intent, subject, text, chooserTitle);
    }

    private static void startChooser(Activity activity, Intent intent, String subject, String text, String chooserTitle) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The receiving app may read the attached content URIs only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
