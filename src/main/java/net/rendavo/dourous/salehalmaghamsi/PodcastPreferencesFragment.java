/*
 * Preference screen built from R.xml.podcast_preferences that keeps each list preference's summary
 * showing the label of its selected entry. The DEFAULT_PLAY_MODE summary is set when the screen
 * resumes, and later changes arrive through the shared-preferences listener. That listener is
 * registered in onResume and removed in onPause, so it fires only while the screen is in the
 * foreground.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Cached so that onResume can refresh its summary; the cast requires the XML to declare
        // this key as a ListPreference.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if ( sp != null ) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed here because changes made while the listener was unregistered would otherwise
        // leave an old summary.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if ( sp != null ) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keys not on this screen give null and non-list preferences fail the instanceof check, so
        // both are ignored.
        final Preference preference = findPreference(key);
        if ( preference instanceof ListPreference ) {
            final ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
