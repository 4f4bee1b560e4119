/*
 * Settings screen that shows PodcastPreferencesFragment inside its layout and uses the layout's
 * toolbar as the action bar, whose up arrow closes the activity. The static getDefaultPlayMode
 * reads the play mode chosen there from the default SharedPreferences, the same store the fragment
 * listens to.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no DEFAULT_PLAY_MODE value is stored; PlayMode.valueOf throws
     * IllegalArgumentException if the stored string is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(final Context context) {
        PlayMode defaultMode = PlayMode.STREAM;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            defaultMode = PlayMode.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return defaultMode;
    }

    @Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.podcast_preferences_layout);
        // - Display PreferenceFragment
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace puts the fragment into R.id.podcast_pref_content and removes any fragment
        // already there.
        fragmentTransaction.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
        fragmentTransaction.commit();

        // Use the layout's toolbar as the action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // Must run before getSupportActionBar so that the bar configured below is this
            // toolbar.
            setSupportActionBar(toolbar);
        }

        // Get support ActionBar with which we'll be interacting.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow finishes the activity rather than navigating to a parent; the item is
            // still passed to the superclass afterwards.
            case android.R.id.home :
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tells AdLoader every time this screen stops.
		AdLoader.onActivityStop(this);
	}
}
