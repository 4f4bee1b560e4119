/*
 * Tests the PodcastPreferences screen through its ListPreference for DEFAULT_PLAY_MODE. Each test
 * builds the activity with setup(), which takes it to the resumed state, then finds the preference
 * fragment in podcast_pref_content. The tests check the Stream default, that choosing DOWNLOAD
 * changes both the stored mode and the summary, and that the home item finishes the activity.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private ListPreference playModePreference(PodcastPreferences activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The cast throws ClassCastException if the key belongs to a preference of another type.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void showsThePlayModeListWithItsEntryAsSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference preference = playModePreference(activity);
        assertEquals("Stream", preference.getSummary().toString());
        assertEquals(2, preference.getEntries().length);
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void choosingDownloadChangesTheDefaultPlayModeAndSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference preference = playModePreference(activity);
        // The enum's name is stored as the value. getDefaultPlayMode must read it back right away
        // and the summary must follow, with no click in between.
        preference.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download, then play", preference.getSummary().toString());
    }

    @Test
    public void homeButtonClosesTheScreen() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // onOptionsItemSelected is called directly with a RoboMenuItem for the home id, without
        // going through an action bar.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        controller.get().onOptionsItemSelected(home);
        assertTrue(controller.get().isFinishing());
    }
}
