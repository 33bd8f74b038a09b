/*
 * Builds its screen in onCreate by inflating R.xml.preferences into the preference hierarchy; the
 * switches keep their values under their own keys with no further code here.
 */
package emr.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the menu item "preferences" opens: the three switches of
 * res/xml/preferences.xml, kept in the default shared preferences that MainActivity reads.
 */
public class MyPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
