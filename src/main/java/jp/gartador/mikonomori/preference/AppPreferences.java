package jp.gartador.mikonomori.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own values, kept in the SharedPreferences file "app_preferences". */
public class AppPreferences {
    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        // Each call builds a new wrapper, but they all read and write the same file.
        return new AppPreferences(context);
    }

    /** The fragmentTag of the screen to return to after the Cart Plus login. */
    public void setLoginReturnTarget(String target) {
        // apply() writes to disk in the background; readers in the same process see the value at
        // once.
        this.preferences.edit().putString("login_return_target", target).apply();
    }
}
