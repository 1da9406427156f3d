/*
 * Holds the app's user settings and moves them to and from the activity's private preferences, one
 * key per field under the same name. loadSettings builds a fresh instance with defaults for
 * missing keys, and Save writes every field back.
 */
package com.cyletec.coreorientation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class AppSettings {
    /**
     * Stored as text. GetTolerance parses it on each call, so a non-numeric value throws
     * NumberFormatException there.
     */
    String Tolerance;
    String Language;
    String MarkStyle;
    int QuietTime;
    int QuietThreshold;
    int PullbackThreshold;
    String Token;
    String Location;
    String Operator;

    public double GetTolerance() {
        return Double.parseDouble(Tolerance);
    }

    public static AppSettings loadSettings(Activity activity) {
        AppSettings settings = new AppSettings();
        // getPreferences keys the file by the activity's class, so load and save must use the same
        // activity to see each other's values.
        SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);

        Resources res = activity.getResources();
        // MarkStyle is not read back from preferences; each load starts it as "Low".
        settings.MarkStyle = "Low";
        settings.Tolerance = prefs.getString("Tolerance", res.getStringArray(R.array.tolerances)[1]);
        settings.Language = prefs.getString("Language", res.getStringArray(R.array.languages)[0]);
        settings.QuietTime = prefs.getInt("QuietTime", 10);
        settings.QuietThreshold = prefs.getInt("QuietThreshold", 400);
        settings.PullbackThreshold = prefs.getInt("PullbackThreshold", 30000);
        settings.Token = prefs.getString("Token", "");
        settings.Location = prefs.getString("Location", "");
        settings.Operator = prefs.getString("Operator", "");

        return settings;
    }

    public void Save(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("Tolerance", Tolerance);
        editor.putString("Language", Language);
        editor.putString("MarkStyle", MarkStyle);
        editor.putInt("QuietTime", QuietTime);
        editor.putInt("QuietThreshold", QuietThreshold);
        editor.putInt("PullbackThreshold", PullbackThreshold);
        editor.putString("Token", Token);
        editor.putString("Location", Location);
        editor.putString("Operator", Operator);
        editor.commit();
    }
}
