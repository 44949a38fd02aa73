/*
 * Hosts four activities as tabs in a TabHost driven by a LocalActivityManager, under a custom
 * title bar with back, add and overflow buttons. Navigation does not simply switch tabs:
 * updateContent clears and rebuilds all four tabs so that the chosen tab runs a requested
 * activity, then setMainTabBar re-attaches the tab click listeners. Data for the hosted activities
 * travels as lists of maps with "name" and "value" keys, which createIntentWithExtras turns into
 * prefixed Intent extras. Most often this is a "backIntent" that names the class the back button
 * returns to. The activity also registers local broadcast receivers for data and GATT connection
 * events, handles logout from two menus, and can show a dialog that stores a new location in the
 * database.
 */
package de.nordezo.lovibond;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.nordezo.lovibond.bluetooth.DeviceSingleton;
import de.nordezo.lovibond.bluetooth.MyReceiver;
import de.nordezo.lovibond.constants.Constants;
import de.nordezo.lovibond.constants.FilterSingleton;
import de.nordezo.lovibond.database.ChartDataSource;
import de.nordezo.lovibond.database.CityDataSource;
import de.nordezo.lovibond.database.CustomerDataSource;
import de.nordezo.lovibond.database.DeviceDataSource;
import de.nordezo.lovibond.database.LocationDataSource;
import de.nordezo.lovibond.database.MeasurementDataSource;
import de.nordezo.lovibond.database.MethodDataSource;
import de.nordezo.lovibond.database.ResultDataSource;
import de.nordezo.lovibond.database.UserDataSource;
import de.nordezo.lovibond.object.Chart;
import de.nordezo.lovibond.object.City;
import de.nordezo.lovibond.object.Customer;
import de.nordezo.lovibond.object.Device;
import de.nordezo.lovibond.object.Location;
import de.nordezo.lovibond.object.Measurement;
import de.nordezo.lovibond.object.Method;
import de.nordezo.lovibond.object.Result;
import de.nordezo.lovibond.object.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Every tab built here gets its content from an Intent, so the TabContentFactory callback at the
 * end of the class does not fill any of them.
 */
public class MainActivity extends TabActivity implements TabHost.TabContentFactory {
    boolean changeTitlePossible = true;
    /**
     * Hands the loop index from setMainTabBar to each new tab click listener. Each listener copies
     * it into its own field when it is created, and the loop then overwrites it on the next pass.
     */
    int tmpI = 0;

    /**
     * Index i is the class that tab i (0-based) shows by default. setMainTabBar indexes this array
     * with the clicked tab's index, so it must keep four entries in the same order in which the
     * tabs are added.
     */
    Class<?>[] mainClasses = {MemoryActivity.class, ScanActivity.class, GraphicSelectActivity.class, StartNewScanActivity.class};

    /**
     * Every dialog created by createNewLocationDialog is added here. closeDialogs dismisses the
     * ones still showing, but dismissed dialogs stay in the vector.
     */
    private Vector<AlertDialog> dialogs = new Vector<AlertDialog>();
    private String currentNameValue = "";
    private int currentLocationId = -1;
    private String currentNewLocationValue = "";
    private long selectedItem = -1;

    /**
     * -1 means no city is picked. The dialog's OK handler saves only when both this id and
     * selected_customerId are greater than 0.
     */
    private long selected_cityId = -1;
    private String selected_cityName = "";
    private long selected_customerId = -1;
    private String selected_customerName = "";

    private List<Location> locations = null;
    private Location current_location = null;

    private List<City> city_list;
    private List<Customer> customer_list;

    private Spinner customerSpinner = null;
    private ListView listview;

    /**
     * Every location created from the dialog gets these fixed coordinate strings, whatever city is
     * chosen.
     */
    String longitude = "6.464";
    String latitude = "54.3141";
    /**
     * Mirrors the code field of the location dialog as the user types. The OK handler replaces it
     * with the six-digit padded form before saving.
     */
    String theCode = "";
    /**
     * Decide which FilterSingleton filter is used to reload the location list after a save. When
     * both are false, all locations are loaded.
     */
    private boolean fromMemory = false;
    private boolean fromGraphic = false;

    /**
     * Holds the database ids of the list reloaded after a save, in the same order as that list.
     */
    private long[] locationIds;

    /**
     * The saved state from onCreate, handed to the LocalActivityManager so that hosted activities
     * can restore theirs.
     */
    Bundle tmpBundle;
    /**
     * The back button listener reads tmpClass and tmpTabId only when it is clicked. The last call
     * to updateBackIcon with a class decides where back goes.
     */
    Class<?> tmpClass;
    Class<?> tmpClass2;
    int tmpTabId;

    LinearLayout actionBar;

    /**
     * TabHost of this view
     */
    TabHost tabHost;

    TabWidget tabs;

    /**
     * Manager for the different views
     */
    LocalActivityManager mLocalActivityManager;

    /**
     * The receivers registered in onCreate, unregistered again in onDestroy
     */
    private MyReceiver mMessageReceiver;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Current selected class
     */
    Class<?> currentActiveClass;
    Typeface tf_light;
    Typeface tf_normal;

    /**
     * Extras handed to the back button's updateContent call. The listener resets this to null
     * after one use, so a second click on the same arrow passes no extras.
     */
    List<HashMap<String,Object>> temporaryListForBackIcon;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        currentActiveClass = MemoryActivity.class;

        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        tmpBundle = savedInstanceState;

        actionBar = (LinearLayout)findViewById(R.id.action_bar);

        tabs = tabHost.getTabWidget();

        // With false as the second argument the manager is not in single-activity mode, so hosted
        // tab activities can stay alive side by side. dispatchCreate must come before
        // tabHost.setup(mLocalActivityManager), which a TabHost needs before it can take Intents
        // as tab content.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(tmpBundle);

        tabHost.setup(mLocalActivityManager);

        tabHost.getTabWidget().setBackgroundColor(Constants.NORDEZO_BLUE);

        //load used new light fonts
        tf_light = Typeface.createFromAsset(getAssets(),"fonts/Frutiger-Light.ttf");
        // tf_normal is applied each time updateNavigationTitle runs. tf_light is loaded here as
        // well.
        tf_normal = Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf");

        // Register to receive the data and connection broadcasts.
        mMessageReceiver = new MyReceiver(this,this);
        // One MyReceiver instance is registered for seven actions on the application context's
        // LocalBroadcastManager. onDestroy unregisters that same instance, which removes all seven
        // filters at once.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("de.nordezo.lovibond.datareceived"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("de.nordezo.lovibond.datareceivedfinished"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("de.nordezo.lovibond.datareceivederror"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("de.nordezo.lovibond.dataalreadyexists"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("de.nordezo.lovibond.datareceivedfinishederror"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.ACTION_GATT_CONNECTED));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(Constants.ACTION_GATT_DISCONNECTED));



        // Listens for the same two GATT actions as mMessageReceiver and is unregistered in
        // onDestroy as well.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Constants.ACTION_GATT_CONNECTED.equals(action)) {



                } else if (Constants.ACTION_GATT_DISCONNECTED.equals(action)) {

                }
            }
        };

        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mBroadcastReceiver,
                new IntentFilter(Constants.ACTION_GATT_CONNECTED));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mBroadcastReceiver,
                new IntentFilter(Constants.ACTION_GATT_DISCONNECTED));

        // Setup your tabs
        TabHost.TabSpec spec = tabHost.newTabSpec("Memory");
        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_action_view_as_list));
        spec.setContent(new Intent(this, MemoryActivity.class));

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Scan");
        spec2.setIndicator("", getResources().getDrawable(R.drawable.ic_action_import_export));
        spec2.setContent(new Intent(this, ScanActivity.class));

        TabHost.TabSpec spec3 = tabHost.newTabSpec("Charts");
        spec3.setIndicator("", getResources().getDrawable(R.drawable.chart));
        spec3.setContent(new Intent(this, GraphicSelectActivity.class));

        TabHost.TabSpec spec4 = tabHost.newTabSpec("Settings");
        spec4.setIndicator("", getResources().getDrawable(R.drawable.location2_white));
        spec4.setContent(new Intent(this, StartNewScanActivity.class));

        // This order fixes the tab indices used everywhere else: 0 Memory, 1 Scan, 2 Charts, 3
        // Settings. It matches mainClasses and the switches in showPopup and
        // onOptionsItemSelected, and updateContent rebuilds the tabs in the same order.
        tabHost.addTab(spec); // Adding memory tab
        tabHost.addTab(spec2); // Adding scan tab
        tabHost.addTab(spec3); // Adding graphic tab
        tabHost.addTab(spec4); // Adding settings tab

        // Every tab change re-runs setMainTabBar. The listeners it attaches replace the TabHost's
        // own tab click handling, so a tab tap goes through updateContent instead of only
        // selecting the tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                System.out.println("onTabChanged "+tabId);
                setMainTabBar();
            }
        });

        setMainTabBar();

        TextView navigationTitle = (TextView)findViewById(R.id.navigationTitle);

        // The Memory tab is selected first, so the title starts with its text. Later titles are
        // set by updateContent.
        navigationTitle.setText(getString(R.string.tabMemory));

        ImageButton moreButton = (ImageButton)findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception thrown while animating the button or building and showing the
                // popup is caught here and shown as a long toast instead of propagating.
                try {
                    v.startAnimation(
                            AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_click_animation));
                    showPopup(v);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.oldversionmenuerror),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    public void showPopup(View v) {
        final PopupMenu popup = new PopupMenu(MainActivity.this, v);
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                //fallback to MemoryActivity for unknown tabs
                int currentTabId = tabHost.getCurrentTab();
                Class<?> backButtonClass = MemoryActivity.class;
                switch(currentTabId)
                {
                    case 0: //MemoryActivity
                        backButtonClass = MemoryActivity.class;
                        break;
                    case 1: //ScanActivity
                        backButtonClass = ScanActivity.class;
                        break;
                    case 2: //GraphicSelectActivity
                        backButtonClass = GraphicSelectActivity.class;
                        break;
                    case 3: //StartNewScanActivity
                        backButtonClass = StartNewScanActivity.class;
                        break;
                    default:
                        //do nothing
                        break;
                }

                if(MainActivity.this.getCurrentActivity()!=null)
                {
                    System.out.println("curent activity: "+MainActivity.this.getCurrentActivity().getClass().getName());
                }
                System.out.println("Current active Activity: "+currentActiveClass.getName());

                // The back target is stored as a Class, which createIntentWithExtras turns into
                // its name string. For example, when settings is opened from tab index 2,
                // SettingsActivity receives GraphicSelectActivity's name as its backIntent.
                List<HashMap<String,Object>> data = new LinkedList<HashMap<String,Object>>();
                HashMap<String,Object> map = new HashMap<String,Object>();
                map.put("name", "backIntent");
                map.put("value", backButtonClass);
                data.add(map);

                switch (item.getItemId()) {
                    case R.id.top_menu_icon_settings: {
                        // updateContent takes a 1-based position, with 0 meaning that no tab is
                        // selected, while getCurrentTab is 0-based; hence the +1. SettingsActivity
                        // replaces the activity in the tab the user is on.
                        MainActivity.this.updateContent(SettingsActivity.class, tabHost.getCurrentTab() + 1, data);
                        return true;
                    }
                    case R.id.top_menu_icon_logout: {
                        // Logout clears the stored user and the device singleton before opening
                        // LoginActivity in place of this screen.
                        SharedPreferences sp = getSharedPreferences("lovilog", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the cleared user is stored before
                        // LoginActivity starts. A null value passed to putString removes the key.
                        sp.edit().putString("loggedUser", null).commit();

                        DeviceSingleton.getInstance().clear();

                        Intent loginActIntent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(loginActIntent);
                        // Finishing takes this screen off the back stack, so pressing back from
                        // the login screen does not return to the tabs.
                        MainActivity.this.finish();
                        return true;
                    }
                    default:
                        // Returning false tells the popup that the item was not handled here.
                        return false;
                }
            }
        });

        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.top_menu, popup.getMenu());

        //displaying the popup
        popup.show();

    }


    /**
     * Same settings and logout handling as showPopup, but for the options menu inflated in
     * onCreateOptionsMenu. The back target is again the default class of the current tab, and any
     * other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int currentTabId = tabHost.getCurrentTab();
        Class<?> backButtonClass = MemoryActivity.class;
        switch(currentTabId)
        {
            case 0: //MemoryActivity
                backButtonClass = MemoryActivity.class;
                break;
            case 1: //ScanActivity
                backButtonClass = ScanActivity.class;
                break;
            case 2: //GraphicSelectActivity
                backButtonClass = GraphicSelectActivity.class;
                break;
            case 3: //StartNewScanActivity
                backButtonClass = StartNewScanActivity.class;
                break;
            default:
                //do nothing
                break;
        }

        List<HashMap<String,Object>> data = new LinkedList<HashMap<String,Object>>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name", "backIntent");
        map.put("value", backButtonClass);
        data.add(map);

        switch (item.getItemId())
        {
            case R.id.top_menu_icon_settings:
            {
                updateContent(SettingsActivity.class, tabHost.getCurrentTab() + 1, data);
                return true;
            }
            case R.id.top_menu_icon_logout:
            {
                SharedPreferences sp=getSharedPreferences("lovilog", Context.MODE_PRIVATE);
                sp.edit().putString("loggedUser",null).commit();

                DeviceSingleton.getInstance().clear();

                Intent loginActIntent=new Intent(this, LoginActivity.class);
                startActivity(loginActIntent);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        // The hosted tab activities receive their lifecycle only through these forwarding calls.
        // Without them they would not pause, resume or be destroyed along with this activity.
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells the manager whether the hosted activities end for good or only with
        // this instance.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        TextView navigationTitle = (TextView)findViewById(R.id.navigationTitle);
        String currentNavigationTitle = navigationTitle.getText().toString();

        // For example, rotating to landscape while the title equals R.string.graphic hides the tab
        // bar, and rotating back to portrait shows it again. With any other title the visibility
        // stays as it was.
        int currentOrientation = newConfig.orientation; //1: portrait, 2: landscape

            if(currentNavigationTitle.equalsIgnoreCase(getString(R.string.graphic)))
            {

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    tabs.setVisibility(View.GONE);
                }
                else if(currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    tabs.setVisibility(View.VISIBLE);
                }
            }
    }

    private int translateDPtoPX(int dp){
        // Converts density-independent pixels using the current display metrics. For example, 60
        // dp at a density of 2.0 gives 120 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Place items in the action bar.
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return true;
    }


    /**
     * The icon and the click action are set separately. The icon is an arrow only when
     * showBackArrow is true, but a click action exists only when a previous class is given and
     * tabPosition is not 0.
     */
    public void updateBackIcon(boolean showBackArrow, Class<?> tmpPreviousClass, int tabPosition)
    {
        ImageButton backButton = (ImageButton)findViewById(R.id.backButton);

        if(!showBackArrow)
        {
            backButton.setImageResource(R.drawable.logo_tiny);
        } else {
            backButton.setImageResource(R.drawable.ic_action_previous_item);
        }

        if(tmpPreviousClass != null && tabPosition != 0)
        {
            // The back target and its 1-based tab position are kept in fields because the listener
            // below reads them at click time, not when it is made.
            tmpClass = tmpPreviousClass;

            tmpTabId = tabPosition;

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(
                            AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_click_animation));

                    updateContent(tmpClass, tmpTabId, temporaryListForBackIcon);

                    //set to null again
                    setTemporaryListForBackIcon(null);
                }
            });
        } else {
            // Without a target, the listener is removed so the logo does nothing when tapped.
            backButton.setOnClickListener(null);
        }
    }

    public List<HashMap<String, Object>> getTemporaryListForBackIcon() {
        return temporaryListForBackIcon;
    }

    /**
     * Callers set this before the user taps back. The back listener passes it to updateContent and
     * then clears it.
     */
    public void setTemporaryListForBackIcon(List<HashMap<String, Object>> temporaryListForBackIcon) {
        this.temporaryListForBackIcon = temporaryListForBackIcon;
    }

    public void updateContent(Class<?> activity, int tabPosition, List<HashMap<String,Object>> activityData)
    {
        // Records which class was requested last. showPopup prints it, but tab selection does not
        // depend on it.
        currentActiveClass = activity;

        System.out.println("updateContent");


        //rebuild all tabs so that the selected one shows the requested activity
        tabHost.clearAllTabs();

        // Each spec hosts the requested activity when tabPosition equals its 1-based index, and
        // its default class otherwise. Every tab gets the same activityData. For example,
        // updateContent(NewGraphicActivity.class, 3, data) leaves Memory, Scan and Settings on
        // their default classes and puts NewGraphicActivity in Charts.
        TabHost.TabSpec spec = tabHost.newTabSpec("Memory");
        Drawable changingTabDrawable = getResources().getDrawable(R.drawable.ic_action_view_as_list);
        spec.setIndicator("",changingTabDrawable);
        if(tabPosition==1)
        {
            spec.setContent(createIntentWithExtras(activity, activityData));
        } else {
            spec.setContent(createIntentWithExtras(MemoryActivity.class, activityData));
        }


        TabHost.TabSpec spec2 = tabHost.newTabSpec("Scan");
            spec2.setIndicator("", getResources().getDrawable(R.drawable.ic_action_import_export));
        if(tabPosition==2)
        {
            spec2.setContent(createIntentWithExtras(activity, activityData));
        } else {
            spec2.setContent(createIntentWithExtras(ScanActivity.class, activityData));
        }

        TabHost.TabSpec spec3 = tabHost.newTabSpec("Charts");
            spec3.setIndicator("", getResources().getDrawable(R.drawable.chart));
        if(tabPosition==3)
        {
            spec3.setContent(createIntentWithExtras(activity, activityData));
        } else {
            spec3.setContent(createIntentWithExtras(GraphicSelectActivity.class, activityData));
        }

        TabHost.TabSpec spec4 = tabHost.newTabSpec("Settings");
            spec4.setIndicator("", getResources().getDrawable(R.drawable.location2_white));
        if(tabPosition==4)
        {
            spec4.setContent(createIntentWithExtras(activity, activityData));
        } else {
            spec4.setContent(createIntentWithExtras(StartNewScanActivity.class, activityData));
        }

        tabHost.addTab(spec); // Adding memory tab
        tabHost.addTab(spec2); // Adding scan tab
        tabHost.addTab(spec3); // Adding graphic tab
        tabHost.addTab(spec4); // Adding settings tab


        System.out.println("tab host children: " + tabHost.getTabWidget().getTabCount());

        // Position 0 skips the switch. Any other position is converted to the 0-based index that
        // setCurrentTab expects, and a failed switch is only logged.
        if(tabPosition!=0)
        {
            try
            {
                tabHost.setCurrentTab(tabPosition-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // clearAllTabs discarded the old indicator views along with their click listeners, so the
        // new ones must be wired again.
        setMainTabBar();

        String currentNavigationTitle = "";
        // The title is matched by simple class name. Only the four default classes change it; any
        // other class, such as SettingsActivity, keeps the title that was already shown.
        if(activity.getSimpleName().equalsIgnoreCase("StartNewScanActivity"))
        {
            currentNavigationTitle = getString(R.string.tabCurrentLocation);
        }
        if(activity.getSimpleName().equalsIgnoreCase("GraphicSelectActivity"))
        {
            currentNavigationTitle = getString(R.string.tabGraphics);
        }
        if(activity.getSimpleName().equalsIgnoreCase("ScanActivity"))
        {
            currentNavigationTitle = getString(R.string.tabScan);
        }
        if(activity.getSimpleName().equalsIgnoreCase("MemoryActivity"))
        {
            currentNavigationTitle = getString(R.string.tabMemory);
        }
        //other activities keep the current title
        if(currentNavigationTitle.length() > 0)
        {
            updateNavigationTitle(currentNavigationTitle);
        }

        System.out.println("MAIN ACTIVITY: SIMPLENAME IS "+activity.getSimpleName());

        //manage graphic add button
        if(activity.getSimpleName().equalsIgnoreCase("GraphicSelectActivity"))
        {
            showAddButton(NewGraphicActivity.class);
        } else {
            removeAddButton();
        }

        //set onClick function for + button in titlebar if it should launch the graphic-view
        if(activity.getSimpleName().equalsIgnoreCase("GraphicSelectActivity"))
        {
            // The + button opens NewGraphicActivity in the Charts tab (1-based position 3) with
            // GraphicSelectActivity as its back target. This listener is set again each time the
            // chart list is shown.
            getAddButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    List<HashMap<String,Object>> data = new LinkedList<HashMap<String,Object>>();
                    HashMap<String,Object> map = new HashMap<String,Object>();
                    map.put("name", "backIntent");
                    map.put("value", GraphicSelectActivity.class);
                    data.add(map);

                    updateContent(NewGraphicActivity.class, 3, data);
                }
            });
        }

    }

    /**
     * Sets the text and applies tf_normal each time, so the title font does not depend on what the
     * layout declares.
     */
    public void updateNavigationTitle(String navTitle)
    {
        System.out.println("change title to: "+navTitle);
        TextView navigationTitle = (TextView)findViewById(R.id.navigationTitle);
        navigationTitle.setText(navTitle);

        navigationTitle.setTypeface(tf_normal);

    }

    /**
     * Shows the + button and shrinks the title area to a weight of 2.8 with 60 dp of start
     * padding; removeAddButton restores a weight of 3.8 and no start padding. The 12 of top
     * padding is raw pixels in both. The click action is set by updateContent, not here.
     */
    public void showAddButton(final Class<?> resultClass)
    {
        final ImageButton addButton = (ImageButton)findViewById(R.id.addButton);
        final LinearLayout navigationTitleLayout = (LinearLayout)findViewById(R.id.navigationTitleLinearLayout);
        tmpClass2 = resultClass;

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.8f);
        navigationTitleLayout.setPaddingRelative(translateDPtoPX(60), 12, 0, 0);
        navigationTitleLayout.setLayoutParams(param);
        addButton.setVisibility(View.VISIBLE);

    }

    public void removeAddButton()
    {
        final ImageButton addButton = (ImageButton)findViewById(R.id.addButton);
        final LinearLayout navigationTitleLayout = (LinearLayout)findViewById(R.id.navigationTitleLinearLayout);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.8f);

        addButton.setVisibility(View.GONE);
        navigationTitleLayout.setPaddingRelative(0, 12, 0, 0);
        navigationTitleLayout.setLayoutParams(param);
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE return false.
     */
    public boolean isAddButtonVisible()
    {
        final ImageButton addButton = (ImageButton)findViewById(R.id.addButton);

        if(addButton.getVisibility() == View.VISIBLE)
        {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Looks up the view on every call instead of keeping a reference.
     */
    public ImageButton getAddButton()
    {
        final ImageButton addButton = (ImageButton)findViewById(R.id.addButton);
        return addButton;
    }

    /**
     * Unlike updateContent, currentTab here is 0-based and is passed to setCurrentTab unchanged.
     * The tabs get no extras because createTab receives null data.
     */
    private void setTabsForOldVersions(TabHost mTabHost, int currentTab){

        mTabHost.addTab(createTab(MemoryActivity.class, "Memory", "", R.drawable.ic_action_view_as_list, null));
        mTabHost.addTab(createTab(ScanActivity.class, "Scan", "", R.drawable.ic_action_import_export, null));
        mTabHost.addTab(createTab(GraphicSelectActivity.class, "Charts", "", R.drawable.chart, null));
        mTabHost.addTab(createTab(StartNewScanActivity.class, "Settings", "", R.drawable.preferences, null));

        try {
            mTabHost.setCurrentTab(currentTab);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds an indicator from the tab layout instead of the plain label-and-icon indicator that
     * onCreate and updateContent use. The layout is inflated without a parent, and the label and
     * icon are placed into its tab_text and tab_icon views.
     */
    private TabHost.TabSpec createTab(Class<?> activity, String tag, String label, int iconId, List<HashMap<String,Object>> data) {

        Intent intent = createIntentWithExtras(activity, data);
        LayoutInflater inflater = LayoutInflater.from(tabHost.getContext());
        View tabIndicator = inflater.inflate(R.layout.tab, null);

        TextView t = (TextView) tabIndicator.findViewById(R.id.tab_text);
        t.setText(label);

        ImageView i = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        i.setImageResource(iconId);

        TabHost.TabSpec newTab = tabHost.newTabSpec(tag);
        newTab.setIndicator(tabIndicator);
        newTab.setContent(intent);
        return newTab;
    }

    /**
     * Every entry becomes an extra named "de.nordezo.lovibond." plus the map's "name". For
     * example, {name: "backIntent", value: ScanActivity.class} becomes the String extra
     * "de.nordezo.lovibond.backIntent" = "de.nordezo.lovibond.ScanActivity". Null or empty
     * data gives an intent with no extras.
     */
    private Intent createIntentWithExtras(Class<?> activity, List<HashMap<String,Object>> data )
    {

        Intent intent = new Intent(this, activity);
        Log.w("LOVIBOND", "createIntentWithExtras");

        // Values are matched by exact runtime class name, so types not listed, such as Short or a
        // subclass, add no extra. byte[] uses instanceof because array class names do not follow
        // that form. When two maps share a name, the later putExtra replaces the earlier value.
        if(data != null && data.size() > 0)
        {
            for(HashMap<String,Object> hashMap : data)
            {
                if(hashMap.get("value") != null)
                {
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.String") == 0)
                    {
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (String)hashMap.get("value"));
                    }
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.Integer") == 0)
                    {
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (Integer)hashMap.get("value"));
                    }
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.Boolean") == 0)
                    {
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (Boolean)hashMap.get("value"));
                    }
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.Float") == 0)
                    {
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (Float)hashMap.get("value"));
                    }
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.Double") == 0)
                    {
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (Double)hashMap.get("value"));
                    }
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.Long") == 0)
                    {
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (Long)hashMap.get("value"));
                    }
                    if(hashMap.get("value").getClass().getName().compareToIgnoreCase("java.lang.Class") == 0)
                    {
                        // The receiving activity gets the full binary class name as a String
                        // extra, not the Class object.
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), ((Class)hashMap.get("value")).getName());
                    }
                    if(hashMap.get("value") instanceof byte[])
                    {
                        Log.w("LOVIBOND","found out that it's a byte array");
                        intent.putExtra(Constants.packagePrefix+(String)hashMap.get("name"), (byte[])hashMap.get("value"));

                    }
                }
                else
                {
                    // Any map whose "value" is missing or null ends up here. Its "name" is
                    // ignored, and the extra is always named updateList and read from the map's
                    // "updateList" key.
                    intent.putExtra(Constants.packagePrefix+"updateList", (Integer)hashMap.get("updateList"));
                    // A MemoryActivity that the tab already shows gets it in onNewIntent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
            }
        }

        return intent;
    }


    /**
     * Attaches a click listener to each current tab indicator view. It must run again after every
     * rebuild, because clearAllTabs replaces those views.
     */
    public void setMainTabBar()
    {
        System.out.println("setMainTabBar()");
        for(int i = 0; i < tabHost.getTabWidget().getTabCount(); i++)
        {
            tmpI = i;
            System.out.println("TabWidget Childs: "+tabHost.getTabWidget().getTabCount());
            tabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {

                // A field initializer runs when the listener object is created, so each listener
                // keeps the index current at that moment, even though tmpI changes on the next
                // pass of the loop.
                int myCounter = tmpI;

                @Override
                public void onClick(View v) {

                    // Index 2 is the Charts tab. Its add button is shown before the tabs are
                    // rebuilt, and updateContent then attaches the button's click action.
                    if(myCounter==2)
                    {
                        showAddButton(NewGraphicActivity.class);
                    }

                    List<HashMap<String,Object>> data = new LinkedList<HashMap<String,Object>>();
                    HashMap<String,Object> map = new HashMap<String,Object>();
                    if(myCounter==0)
                    {
                        // This map has no "value" key, so createIntentWithExtras takes its else
                        // branch and sends it as the extra "de.nordezo.lovibond.updateList".
                        // Only the Memory tab gets it; the other tabs pass null data.
                        map.put("updateList", 1);
                        data.add(map);
                    } else {
                        data = null;
                    }

                    // Tab indices are 0-based, so +1 gives updateContent's position. For example,
                    // tapping Scan (index 1) calls updateContent(ScanActivity.class, 2, null),
                    // then updateBackIcon(false, null, 2), which shows the logo and removes the
                    // back action because no previous class is given.
                    updateContent(mainClasses[myCounter], myCounter+1, data);
                    updateBackIcon(false, null, myCounter+1);
                }

            });
        }

    }

    private void createNewLocationDialog()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The four children below each have a weight of 0.33, which fills nearly all of the 1.33
        // weight sum.
        layout.setWeightSum((float) 1.33);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputNew = new EditText(MainActivity.this);
        inputNew.setHint(R.string.locationname);
        inputNew.setPadding(28, 28, 28, 28);
        inputNew.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));
        LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                ((float) 0.33));
        inputNew.setLayoutParams(lpg);


        final EditText inputCode = new EditText(MainActivity.this);
        inputCode.setHint(R.string.locationcode);
        inputCode.setPadding(28, 28, 28, 28);
        inputCode.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Light.ttf"));
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                ((float) 0.33));
        inputCode.setLayoutParams(lpc);

        // The data source is opened only long enough to read all cities into city_list, which the
        // city listener later indexes.
        final CityDataSource ds_city = new CityDataSource(this);
        ds_city.open();

        List<String> cities = new ArrayList<String>();
        city_list = ds_city.getAllCities();

        for(City tempCity : city_list)
        {
            cities.add(tempCity.getName());
        }
        ds_city.close();

        Spinner citySpinner = new Spinner(MainActivity.this);
        ArrayAdapter<String> dataAdapterCity = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, cities);

        dataAdapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setPadding(28, 28, 28, 28);
        citySpinner.setAdapter(dataAdapterCity);
        LinearLayout.LayoutParams lpcity = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                ((float) 0.33));
        citySpinner.setLayoutParams(lpcity);

        // An ArrayAdapter's item id equals the position, so id indexes city_list directly. Picking
        // a city reloads the customers of that city, enables the customer spinner and resets
        // selected_customerId. customerSpinner is a field so this listener can reach the spinner
        // created further down.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {

                selected_cityId = city_list.get((int) id).getId();
                selected_cityName = city_list.get((int) id).getName();
                System.out.println("SELECTED CITY: "+selected_cityName+" ("+selected_cityId+")");

                //update customerSpinner content
                CustomerDataSource ds_customer = new CustomerDataSource(MainActivity.this);

                ds_customer.open();
                List<String> customers = new ArrayList<String>();
                customer_list = ds_customer.getCustomersByCity((int) selected_cityId);
                for(Customer tempCustomer : customer_list)
                {
                    customers.add(tempCustomer.getName());
                }
                ds_customer.close();

                ArrayAdapter<String> dataAdapterCustomer = new ArrayAdapter<String>(MainActivity.this,
                        android.R.layout.simple_spinner_item, customers);
                dataAdapterCustomer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                customerSpinner.setAdapter(dataAdapterCustomer);
                customerSpinner.setEnabled(true);
                selected_customerId = -1;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                selected_customerId = -1;
            }
        });

        // Before any city is picked, the customer spinner lists all customers but stays disabled.
        CustomerDataSource ds_customer = new CustomerDataSource(MainActivity.this);
        ds_customer.open();
        List<String> customers = new ArrayList<String>();
        customer_list = ds_customer.getAllCustomer();
        for(Customer tempCustomer : customer_list)
        {
            customers.add(tempCustomer.getName());
        }
        ds_customer.close();

        customerSpinner = new Spinner(MainActivity.this);
        ArrayAdapter<String> dataAdapterCustomer = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, customers);

        dataAdapterCustomer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerSpinner.setPadding(28, 28, 28, 28);
        customerSpinner.setAdapter(dataAdapterCustomer);
        customerSpinner.setEnabled(false);
        LinearLayout.LayoutParams lpcustomer = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                ((float) 0.33));
        customerSpinner.setLayoutParams(lpcustomer);
        // Stores the picked customer's id and name from customer_list, which the city listener may
        // have replaced with the customers of one city.
        customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {

                selected_customerId = customer_list.get((int) id).getId();
                selected_customerName = customer_list.get((int) id).getName();
                System.out.println("SELECTED CUSTOMER: " + selected_customerName + " (" + selected_customerId + ")");


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });



        // The watchers copy each change into fields, and the OK handler reads those fields, not
        // the EditTexts.
        inputNew.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                currentNewLocationValue = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        inputCode.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                theCode = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        layout.addView(inputNew);
        layout.addView(inputCode);
        layout.addView(citySpinner);
        layout.addView(customerSpinner);
        alert
                .setView(layout).setTitle(R.string.newSpot);

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        // AlertDialog buttons close the dialog after this runs, so a failed check below closes it
        // without saving and, in the outer case, without any message.
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface arg0,
                            int arg1) {

                        boolean itemExist = false;
                        // A save needs a non-empty name, a city id and a customer id above 0, and
                        // a non-empty customer name.
                        if (currentNewLocationValue != null
                                && currentNewLocationValue.length() > 0
                                && selected_cityId > 0 && selected_customerId > 0 && selected_customerName.length() > 0) {
                            LocationDataSource ds_loc = new LocationDataSource(MainActivity.this);

                            ds_loc.open();

                            List<Location> mLocationItems = ds_loc
                                    .getLocationsByCityAndCustomer((int) selected_cityId, (int) selected_customerId);

                            // The duplicate check compares names case-insensitively and only among
                            // locations with the same city and customer. For example, "Pool"
                            // blocks "pool" for the same pair but not for another customer.
                            for(Location tempLocation : mLocationItems)
                            {
                                if(tempLocation.getName().equalsIgnoreCase(currentNewLocationValue))
                                {
                                    itemExist = true;
                                }
                            }

                            if(itemExist == false)
                            {
                                if (currentNewLocationValue != null && currentNewLocationValue.length() > 0) {
                                    if (theCode != null && theCode.length() != 0) {
                                        // A typed code is padded or cut to six characters, and an
                                        // empty or null code is stored as "".
                                        theCode = upgradeToSixDigits(theCode);
                                    } else {
                                        theCode = "";
                                    }

                                    // A false result from createLocation is reported as a code
                                    // that already exists. The list reload below runs whether or
                                    // not the insert succeeded.
                                    if(!ds_loc.createLocation(new Location(currentNewLocationValue,longitude , latitude, (int) selected_cityId, (int) selected_customerId, theCode, 1)))
                                    {
                                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.codeAlreadyExists),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(MainActivity.this, getString(R.string.allNeccessaryValues), Toast.LENGTH_SHORT).show();
                                }


                                // The reload uses the city, customer and location entries of the
                                // chosen filter map. If neither flag is set, the block further
                                // down loads all locations.
                                if(fromMemory==true)
                                {
                                    HashMap<String, Long> filterMemory = FilterSingleton.getInstance().getFilterMeasurements();
                                    locations = ds_loc.getLocationsWithFilter(filterMemory.get(Constants.FILTER_CITY), filterMemory.get(Constants.FILTER_CUSTOMER), filterMemory.get(Constants.FILTER_LOCATION));
                                }

                                if(fromGraphic==true)
                                {
                                    HashMap<String, Long> filterGraphic = FilterSingleton.getInstance().getFilterGraphics();
                                    locations = ds_loc.getLocationsWithFilter(filterGraphic.get(Constants.FILTER_CITY), filterGraphic.get(Constants.FILTER_CUSTOMER), filterGraphic.get(Constants.FILTER_LOCATION));
                                }

                                if(fromGraphic==false&&fromMemory==false)
                                {
                                    locations = ds_loc.getAllLocations();
                                }


                                // Each row is built as customer name, " | ", city name, then the
                                // code in parentheses if there is one. For example, customer "A",
                                // city "B" and code "000123" give "A | B (000123)", stored at the
                                // same index as its id in locationIds.
                                String[] locDataStorage = new String[locations.size()];
                                String[] loc_nameStorage = new String[locations.size()];
                                locationIds = new long[locations.size()];

                                int iterator = 0;
                                for (Location location : locations) {
                                    loc_nameStorage[iterator] = location.getName();
                                    locationIds[iterator] = location.getId();
                                    // Both data sources are opened and closed once for every
                                    // location in the list.
                                    CustomerDataSource ds_customer = new CustomerDataSource(MainActivity.this);
                                    CityDataSource ds_city = new CityDataSource(MainActivity.this);
                                    ds_customer.open();
                                    ds_city.open();
                                    //Customer
                                    String currentLocationString = ds_customer.getCustomerById(location.getCustomer_id()).getName();

                                    //City
                                    currentLocationString += " | ";
                                    currentLocationString += ds_city.getCityById(location.getCity_id()).getName();

                                    if (location.getCode() != null && location.getCode().length() > 0) {
                                        System.out.println("Code: " + location.getCode());
                                        currentLocationString += " (" + location.getCode() + ")";
                                    }
                                    locDataStorage[iterator] = currentLocationString;

                                    iterator++;

                                    //close db
                                    ds_customer.close();
                                    ds_city.close();
                                }
                            }
                            else
                            {
                                Toast.makeText(MainActivity.this, getString(R.string.itemalreadyexists), Toast.LENGTH_SHORT).show();
                            }

                            // Closed after both the save branch and the duplicate branch, since
                            // both used the open source.
                            ds_loc.close();
                        }

                    }
                }
        );

        final AlertDialog dialog = alert.create();

        // Dismissing earlier dialogs before showing this one keeps at most one dialog from the
        // list on screen.
        closeDialogs();
        dialogs.add(dialog);

        dialog.show();
    }

    private void closeDialogs() {
        for (AlertDialog rd : dialogs) {
            if (rd.isShowing()) {
                rd.dismiss();
            }
        }
    }

    // Pads the code with leading zeros to six digits, or cuts it to six digits
    private String upgradeToSixDigits(String someString) {
        System.out.println("upgradeToSixDigits");
        int outputSize = 6;
        String result = "";
        if (someString.length() < outputSize) {
            // Counts down from six and adds a "0" while the code is shorter than the count, then
            // appends the code. For example, "123" gives three zeros for the counts 6, 5 and 4,
            // then "000123".
            for (int i = outputSize; i >= 1; i--) {
                if (someString.length() < i) {
                    result += "0";
                } else {
                    result += someString;
                    break;
                }
            }
        } else {
            // Codes of six or more characters keep only their first six, so "1234567" becomes
            // "123456".
            result = someString.substring(0, 6);
        }
        return result;
    }

    // For test purposes only: fills empty tables with sample data
    private void createSQLiteTestData()
    {
        // Each table is seeded only when it reads back empty, so repeated calls add nothing. The
        // records refer to each other by the literal numbers passed to the constructors.
        Log.i("LOVIBOND", "Start initializing database...");

        City city1 = new City("M\u00fcnchen", 1);
        City city2 = new City("Dortmund", 2);

        CityDataSource ds_city = new CityDataSource(this);
        ds_city.open();

        List<City> allCities = ds_city.getAllCities();

        if(allCities.size() == 0)
        {
            ds_city.createCity(city1);
            ds_city.createCity(city2);
        }

        ds_city.close();


        Customer customer1 = new Customer("Sample Company", 2, 1);
        Customer customer2 = new Customer("Kl\ufffdrwerk M\ufffdnchen", 1, 1);

        CustomerDataSource ds_customer = new CustomerDataSource(this);
        ds_customer.open();

        List<Customer> allCustomers = ds_customer.getAllCustomer();

        if(allCustomers.size() == 0)
        {
            ds_customer.createCustomer(customer1);
            ds_customer.createCustomer(customer2);
        }

        ds_customer.close();



        Location location1 = new Location("Becken 1", "52.552124" , "7.2411", 2, 1, "123", 1);
        Location location2 = new Location("Becken 2", "64.552124" , "6.2411", 1, 2, "456", 1);

        LocationDataSource ds_location = new LocationDataSource(this);
        ds_location.open();

        List<Location> allLocations = ds_location.getAllLocations();

        if(allLocations.size() == 0)
        {
            ds_location.createLocation(location1);
            ds_location.createLocation(location2);
        }

        ds_location.close();

        //User
        User user1 = new User("Anna Beispiel", "aaa", 1);
        User user2 = new User("Jonas Muster", "bbb", 1);
        User user3 = new User("Lena Probe", "ccc", 1);
        User user4 = new User("Paul Test", "ddd", 1);

        UserDataSource ds_user = new UserDataSource(this);
        ds_user.open();

        List<User> allUsers = ds_user.getAllUser();

        // Users are added only when the table holds exactly one row.
        if(allUsers.size() == 1){
            ds_user.createUser(user1);
            ds_user.createUser(user2);
            ds_user.createUser(user3);
            ds_user.createUser(user4);
        }

        ds_user.close();

        //Method
        Method method1 = new Method("Chlor L", "Chlor Description", "41", 1);
        Method method2 = new Method("Chlor M", "Chlor Description", "45", 1);
        Method method3 = new Method("Alkalit\ufffdt", "Method Description", "21", 1);
        Method method4 = new Method("Method 2", "Method Description", "31", 1);

        MethodDataSource ds_method = new MethodDataSource(this);
        ds_method.open();

        List<Method> allMethods = ds_method.getAllMethods();

        if(allMethods.size() == 0)
        {
            ds_method.createMethod(method1);
            ds_method.createMethod(method2);
            ds_method.createMethod(method3);
            ds_method.createMethod(method4);
        }

        ds_method.close();

        //Device
        Device device1 = new Device("TestDevice 1", "123455039", "A94Ad12313",1);
        Device device2 = new Device("TestDevice 2", "42423455039", "B2323asd3",1);

        DeviceDataSource ds_device = new DeviceDataSource(this);
        ds_device.open();

        List<Device> allDevices = ds_device.getAllDevices();

        if(allDevices.size() == 0)
        {
            ds_device.createDevice(device1);
            ds_device.createDevice(device2);
        }

        ds_device.close();

        //Results

        Result result1 = new Result(132, 14, "0.25", "mg/l frei CL2",1);
        Result result2 = new Result(135, 12315, "0.27", "mg/l geb CL2",1);
        Result result3 = new Result(132, 114, "0.15", "mg/l frei CL2", 1);
        Result result4 = new Result(135, 12, "0.45", "mg/l geb CL2", 1);
        Result result5 = new Result(132, 12, "0.45", "mg/l frei CL2",1);
        Result result6 = new Result(135, 12, "0.55", "mg/l geb CL2",1);
        Result result7 = new Result(132, 12, "0.68", "mg/l frei CL2",1);
        Result result8 = new Result(135, 12, "0.40", "mg/l geb CL2",1);
        Result result9 = new Result(132, 12, "0.31", "mg/l frei CL2",1);
        Result result10 = new Result(132, 12, "0.25", "mg/l frei CL2",1);
        Result result11 = new Result(132, 12, "0.75", "mg/l frei CL2",1);
        Result result12 = new Result(135, 12, "0.62", "mg/l geb CL2",1);
        Result result13 = new Result(137, 12, "0.3", "mg/l ges CL2",1);
        int result1_id;
        int result2_id;
        int result3_id;
        int result4_id;
        int result5_id;
        int result6_id;
        int result7_id;
        int result8_id;
        int result9_id;
        int result10_id;
        int result11_id;
        int result13_id;

        ResultDataSource ds_result = new ResultDataSource(this);
        ds_result.open();

        List<Result> allResults = ds_result.getAllResults();

        // The returned result ids are kept so the measurements below can point to them; result12's
        // id is not kept. If the table already had rows, every id is -1.
        if(allResults.size() == 0)
        {
            result1_id = (int)ds_result.createResult(result1);
            result2_id = (int)ds_result.createResult(result2);
            result3_id = (int)ds_result.createResult(result3);
            result4_id = (int)ds_result.createResult(result4);
            result5_id = (int)ds_result.createResult(result5);
            result6_id = (int)ds_result.createResult(result6);
            result7_id = (int)ds_result.createResult(result7);
            result8_id = (int)ds_result.createResult(result8);
            result9_id = (int)ds_result.createResult(result9);
            result10_id = (int)ds_result.createResult(result10);
            result11_id = (int)ds_result.createResult(result11);
            ds_result.createResult(result12);
            result13_id = (int)ds_result.createResult(result13);
        }
        else
        {
            result1_id = -1;
            result2_id = -1;
            result3_id = -1;
            result4_id = -1;
            result5_id = -1;
            result6_id = -1;
            result7_id = -1;
            result8_id = -1;
            result9_id = -1;
            result10_id = -1;
            result11_id = -1;
            result13_id = -1;
        }

        ds_result.close();

        //Measurements

        Measurement measurement1 = new Measurement("01.01.2014 11:42:03", "02.09.2014 09:20:03", 1, 1, "0.001-6mg/l CL2", "1412",1, "Yes", 1412, 2311, 141241, 2, result1_id, result2_id, -1, -1, 2, 1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 1.0, 9.0);
        Measurement measurement2 = new Measurement("02.02.2014 12:42:43", "30.09.2014 09:20:03", 2, 1, "0.002-16mg/l CL2", "1442",2, "Yes", 1412, 2311, 141241, 2, result1_id, result2_id,-1,-1,2,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 2.0, 10.0);
        Measurement measurement3 = new Measurement("15.03.2014 15:25:13", "11.10.2014 09:20:03", 3, 1, "0.004-12mg/l CL3", "1412",3, "Yes", 1412, 2311, 141241, 2, result1_id, result2_id,-1,-1,3,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", null, null);
        Measurement measurement4 = new Measurement("06.04.2014 11:12:06", "24.10.2014 09:20:03", 1, 1, "0.003-0.26mg/l CL5", "1432",1, "Yes", 1412, 2311, 141241, 2, result3_id, result4_id,-1,-1,3,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 3.0, 11.0);
        Measurement measurement5 = new Measurement("01.01.2015 11:12:06", "01.01.2015 11:12:06", 3, 1, "0.003-0.26mg/l CL5", "1432",1, "Yes", 1412, 2311, 141241, 2, result5_id, result6_id,-1,-1,4,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 4.0, 12.0);
        Measurement measurement6 = new Measurement("02.01.2015 13:12:06", "02.01.2015 13:12:06", 3, 1, "0.003-0.26mg/l CL5", "1432",1, "Yes", 1412, 2311, 141241, 2, result7_id, result8_id,-1,-1,4,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 5.0, 13.0);
        Measurement measurement7 = new Measurement("03.01.2015 16:12:06", "03.01.2015 16:12:06", 3, 1, "0.003-0.26mg/l CL5", "1432",1, "Yes", 1412, 2311, 141241, 1, result9_id, -1,-1,-1,2,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 6.0, 14.0);
        Measurement measurement8 = new Measurement("04.01.2015 09:12:06", "04.01.2015 09:12:06", 3, 1, "0.003-0.26mg/l CL5", "1432",1, "Yes", 1412, 2311, 141241, 1, result10_id, -1,-1,-1,2,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 7.0, 15.0);
        Measurement measurement9 = new Measurement("05.01.2015 14:15:06", "05.01.2015 14:15:06", 3, 1, "0.003-0.26mg/l CL5", "1432",1, "Yes", 1412, 2311, 141241, 3, result11_id, result13_id,-1,-1,4,1,2,1, "My Test Comment", 1, "14/xxxx;V012.013.3.003.056BS12;V012.013.3.003.056BS10;100;Chlor T;0.01-6 mg/l Cl2;3;0;1;2003-01-01;00:32:47;7;0;0;1;4;0;0.12;mg/l ges. Cl2;;;;;;;;;;;;;", 8.0, 16.0);

        MeasurementDataSource ds_measurement = new MeasurementDataSource(this);
        ds_measurement.open();

        List<Measurement> allMeasurements = ds_measurement.getAllMeasurements();

        // The ids returned by the database are stored back into the objects, so the chart lists
        // built below carry the stored ids.
        if(allMeasurements.size() == 0)
        {
            //register new measurement id
            measurement1.setId(ds_measurement.createMeasurement(measurement1));
            measurement2.setId(ds_measurement.createMeasurement(measurement2));
            measurement3.setId(ds_measurement.createMeasurement(measurement3));
            measurement4.setId(ds_measurement.createMeasurement(measurement4));
            measurement5.setId(ds_measurement.createMeasurement(measurement5));
            measurement6.setId(ds_measurement.createMeasurement(measurement6));
            measurement7.setId(ds_measurement.createMeasurement(measurement7));
            measurement8.setId(ds_measurement.createMeasurement(measurement8));
            measurement9.setId(ds_measurement.createMeasurement(measurement9));
        }

        ds_measurement.close();

        //Chart
        List<Measurement> linkedMeasurements = new LinkedList<Measurement>();
        // Chart 1 links measurements 5 to 9, and Chart 2 links only 5, 6 and 9.
        linkedMeasurements.add(measurement5);
        linkedMeasurements.add(measurement6);
        linkedMeasurements.add(measurement7);
        linkedMeasurements.add(measurement8);
        linkedMeasurements.add(measurement9);

        List<Measurement> linkedMeasurements2 = new LinkedList<Measurement>();
        linkedMeasurements2.add(measurement5);
        linkedMeasurements2.add(measurement6);
        linkedMeasurements2.add(measurement9);


        Chart chart1 = new Chart("Chart 1", "01.01.2015", "06.01.2015", 1, 0.1f, 0.7f, 0.6f,0.2f, 3, 1, linkedMeasurements, 1, 132, 141241, 1);
        Chart chart2 = new Chart("Chart 2", "01.01.2015", "06.01.2015", 1, 0.1f, 0.7f, 0.6f, 0.2f, 3, 1, linkedMeasurements2, 1, 132, 141241, 0);

        ChartDataSource ds_chart = new ChartDataSource(this);
        ds_chart.open();

        List<Chart> allCharts = ds_chart.getAllCharts();

        // Charts are stored only when the chart table is empty, like every other table in this
        // method.
        if (allCharts.size() == 0) {
            ds_chart.createChart(chart1);
            ds_chart.createChart(chart2);
        }

        ds_chart.close();

    }

    /**
     * Tabs built with an Intent never ask this factory for content, so it returns null.
     */
    @Override
    public View createTabContent(String tag) {
        return null;
    }
}
