package de.nordezo.lovibond;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.host.AppStart;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Location;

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
        idle();
        return (T) main.mLocalActivityManager.getActivity(tag);
    }

    /** Picks an item of the title bar's top menu. */
    public static void topMenu(MainActivity main, int itemId) {
        main.findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** Runs what is due on the main looper, as Android would between two taps. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All views of a type below root, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * A spot made through the app's data sources as the Current-location create form makes it,
     * under a city and customer that are created unless they exist.
     */
    public static Location spot(String city, String customer, String name, String code) {
        Context app = RuntimeEnvironment.getApplication();
        CityDataSource cities = new CityDataSource(app);
        CustomerDataSource customers = new CustomerDataSource(app);
        LocationDataSource spots = new LocationDataSource(app);
        cities.open();
        customers.open();
        spots.open();
        if (cities.getCityByName(city) == null) {
            cities.createCity(new City(city, 1));
        }
        int cityId = (int) cities.getCityByName(city).getId();
        if (customers.getCustomerByName(customer) == null) {
            customers.createCustomer(new Customer(customer, cityId, 1));
        }
        int customerId = (int) customers.getCustomerByName(customer).getId();
        spots.createLocation(new Location(name, "", "", cityId, customerId, code, 1));
        return spots.getLocationsByName(name).get(0);
    }
}
