/*
 * Robolectric tests that drive the login flow. They check that launching the app lands on the
 * login screen, that a first login under a new name creates that user, and that later logins check
 * the password. They also check that logout clears the stored user and finishes the main screen,
 * and that the settings icon opens settings inside the current tab. Each test reads the logged-in
 * user straight from the "lovilog" preferences instead of through app code.
 */
package de.nordezo.lovibond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.nordezo.lovibond.host.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Reads the key the app writes at login. The null default means nobody is logged in, which is
     * what the logout test expects.
     */
    private static String loggedUser() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lovilog", Context.MODE_PRIVATE)
                .getString("loggedUser", null);
    }

    @Test
    public void splashLeadsToLogin() throws Exception {
        assertTrue(AppStart.launch() instanceof LoginActivity);
    }

    @Test
    public void loginCreatesUserThenChecksPassword() throws Exception {
        Activity login = AppStart.launch();
        Activity main = App.login(login, "Anna", "pw1");
        assertTrue(main instanceof MainActivity);
        assertEquals("Anna", loggedUser());
        assertTrue(App.tab((MainActivity) main, "Memory") instanceof MemoryActivity);

        Activity again = AppStart.launch();
        // A failed login returns the same login activity rather than a new screen, so assertSame
        // shows the user stayed on it.
        assertSame(again, App.login(again, "Anna", "wrong"));
        assertEquals(again.getString(R.string.loginWrongPassword), ShadowToast.getTextOfLatestToast());
        // An empty name is refused with its own message even though the password is the right one.
        assertSame(again, App.login(again, "", "pw1"));
        assertEquals(again.getString(R.string.loginEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(App.login(again, "Anna", "pw1") instanceof MainActivity);
    }

    @Test
    public void logoutClearsUserAndShowsLogin() throws Exception {
        MainActivity main = App.start("Ben");
        App.topMenu(main, R.id.top_menu_icon_logout);
        assertNull(loggedUser());
        assertTrue(main.isFinishing());
        assertTrue(AppStart.follow() instanceof LoginActivity);

        // Android then destroys the finished main screen: its tabs and its receivers go with it.
        Activity memory = App.tab(main, "Memory");
        // The Memory tab was created under main, so destroying main must also destroy it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertTrue(memory.isDestroyed());
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("de.nordezo.lovibond.datareceivedfinishederror"));
        App.idle();
        // After the destroy, the error broadcast must not pop up any dialog built on the destroyed
        // main screen, as found by unwrapping each shown dialog's context.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> ((ContextWrapper) d.getContext()).getBaseContext() == main));
    }

    @Test
    public void settingsOpensInCurrentTab() throws Exception {
        MainActivity main = App.start("Cleo");
        App.topMenu(main, R.id.top_menu_icon_settings);
        // Settings does not switch tabs: index 0 stays current and its content becomes the
        // settings screen.
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertTrue(App.tab(main, "Memory") instanceof SettingsActivity);
    }
}
