package de.nordezo.lovibond;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowPopupMenu;

import de.nordezo.lovibond.host.AppStart;

/** Drives the app from its start the way a user does, for the tests. */
public class App {

    /** Types name and password into the login screen, taps "Log in" and follows what it starts. */
    public static Activity login(Activity loginScreen, String name, String password) {
        ((EditText) loginScreen.findViewById(R.id.loginName)).setText(name);
        ((EditText) loginScreen.findViewById(R.id.loginPassword)).setText(password);
        loginScreen.findViewById(R.id.loginButton).performClick();
        Activity next = AppStart.follow();
        return next == null ? loginScreen : next;
    }

    /** Starts the app and logs in; the user is created on first login. */
    public static MainActivity start(String name) throws InterruptedException {
        return (MainActivity) login(AppStart.launch(), name, "secret");
    }

    /** The activity that tab tag ("Memory", "Scan", "Charts", "Settings") shows now. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(MainActivity main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.mLocalActivityManager.getActivity(tag);
    }

    /** Picks an item of the title bar's top menu. */
    public static void topMenu(MainActivity main, int itemId) {
        main.findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
