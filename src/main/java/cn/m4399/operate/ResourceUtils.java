/*
 * Looks up the app's string resources through the context held by AppContext.
 */
package cn.m4399.operate;

import android.content.Context;

public final class ResourceUtils {
    private static Context context() {
        return AppContext.getInstance().getContext();
    }

    /**
     * The id of the app's string resource of that name, 0 when there is none.
     */
    public static int getStringId(String name) {
        Context ctx = context();
        // getIdentifier resolves the name at run time, so the strings can live in the game's own
        // resources.
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    public static String getString(int resId) {
        // An id of 0 means no such resource, and gives an empty string rather than throwing.
        return resId == 0 ? "" : context().getString(resId);
    }

    public static String format(int resId, Object[] args) {
        return context().getString(resId, args);
    }
}
