package de.nordezo.lovibond.host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host settings for running the app under Robolectric (registered in robolectric.properties): they
 * let Android's own TabHost and TabActivity code run, so MainActivity's tabs start their
 * activities through LocalActivityManager as on a device, and a tab's getParent() is MainActivity.
 */
public class HostShadows {

    /** Replaces Robolectric's fake TabHost with the real one. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Replaces Robolectric's fake TabSpec with the real one. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Lets TabActivity's own code run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /** Robolectric's package manager cannot answer the SDK sandbox question; no intent is one. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** getParent() answers the parent that Android set, e.g. the TabActivity hosting a tab. */
    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }
}
