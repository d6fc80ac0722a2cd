package io.github.albenix.instaeclipse2.mods;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** A made-up host screen for hook tests: an Activity whose resources know the host's ids by name. */
public final class HostScreen {
    private HostScreen() {}

    public static final class HostResources extends Resources {
        private final Map<String, Integer> ids = new HashMap<>();

        HostResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            Integer id = ids.get(type + "/" + name);
            return id != null ? id : super.getIdentifier(name, type, pkg);
        }
    }

    public static class HostActivity extends Activity {
        static HostResources next;
        private HostResources res;

        @Override
        public Resources getResources() {
            if (res == null && next != null) res = next;
            return res != null ? res : super.getResources();
        }
    }

    /** A resumed host Activity knowing each "type/name" in {@code names}: by a new id, or by the
     *  Integer that follows the name. */
    public static HostActivity open(Object... names) {
        HostActivity.next = new HostResources(Robolectric.setupActivity(Activity.class).getResources());
        for (int i = 0; i < names.length; i++) {
            String name = (String) names[i];
            boolean given = i + 1 < names.length && names[i + 1] instanceof Integer;
            HostActivity.next.ids.put(name, given ? (Integer) names[++i] : View.generateViewId());
        }
        HostActivity a = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostActivity.next = null;
        return a;
    }

    public static int id(Activity a, String typeName) {
        String[] p = typeName.split("/");
        return a.getResources().getIdentifier(p[1], p[0], a.getPackageName());
    }

    /** Adds {@code child} to {@code parent} under the host id {@code name} (null = no id). */
    public static <V extends View> V add(ViewGroup parent, V child, Activity a, String name) {
        if (name != null) child.setId(id(a, "id/" + name));
        parent.addView(child);
        return child;
    }

    public static TextView text(View v, String prefix) {
        if (v instanceof TextView t && t.isShown() && t.getText().toString().startsWith(prefix)) return t;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = text(g.getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    /** Calls a private static member of {@code c}: a field when {@code args} is one value to set. */
    public static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, args[0]);
        return null;
    }
}
