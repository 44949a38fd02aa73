package de.nordezo.lovibond.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.FilterSingleton;

/**
 * The host's part of starting the app under Robolectric, as Android does it: the manifest's
 * launcher activity first, then the activity each finishing screen starts. Run on its own (see
 * README), it prints the screen that shows and its visible texts. Tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /**
     * Launches the launcher activity and follows it to the screen that stays. As on a device, the
     * storage is mounted and holds Download/AquaLX/ (Constants.STORAGE_FOLDER, fixed at the first
     * start in this JVM) inside the root that FileProvider resolves, and a new start keeps no
     * filter from an earlier one.
     */
    public static Activity launch() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = new File(Constants.STORAGE_FOLDER);
        files.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        FilterSingleton.getInstance().resetMeasurementFilter();
        FilterSingleton.getInstance().resetGraphicFilter();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The splash waits in its own thread, then starts the next screen and finishes.
        for (int waited = 0; !screen.isFinishing() && waited < 5000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return follow();
    }

    /** Starts the activity that was last asked for, as Android would; null when none was. */
    public static Activity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts and hints of the shown text views below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
