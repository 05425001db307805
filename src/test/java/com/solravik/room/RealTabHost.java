package com.solravik.room;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import java.util.IdentityHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Replaces Robolectric's fake tab shadows (they never show tab contents, give TabActivity a tab
 * host of its own and call the change listener again when the listener selects the tab), so the
 * framework's own TabActivity and TabHost run. Only the launch of a tab's activity, which needs
 * the device's ActivityThread, is done through Robolectric: the activity is created and resumed
 * once, its window shown in the tab content and made the group's current activity.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(className = "android.widget.TabHost$IntentContentStrategy", isInAndroidSdk = false)
    public static class TabContent {
        private static final Map<Object, Activity> STARTED = new IdentityHashMap<>();
        @RealObject private Object real;

        @Implementation
        protected View getContentView() throws ClassNotFoundException {
            Activity a = STARTED.get(real);
            if (a == null) {
                Intent intent = ReflectionHelpers.getField(real, "mIntent");
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                a = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
                STARTED.put(real, a);
            }
            TabHost host = ReflectionHelpers.getField(real, "this$0");
            ((ShadowActivityGroup) Shadows.shadowOf((Activity) host.getContext())).setCurrentActivity(a);
            View v = a.getWindow().getDecorView();
            v.setVisibility(View.VISIBLE);
            return v;
        }

        @Implementation
        protected void tabClosed() {
            Activity a = STARTED.get(real);
            if (a != null) a.getWindow().getDecorView().setVisibility(View.GONE);
        }
    }
}
