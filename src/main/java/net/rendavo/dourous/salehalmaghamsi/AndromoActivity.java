/*
 * Base screen class. onCreate has the subclass set its layout, makes the layout's toolbar the
 * action bar, and turns on the home button when isParentReachable says there is somewhere to go;
 * it then posts the ad load for after creation. setContentView(int) decides the layout's shape: a
 * detail screen gets its layout as is, and a top-level screen gets it wrapped in a drawer that
 * lists the parent screens that can be loaded. onOptionsItemSelected uses the same split for the
 * home button, finishing a detail screen or toggling the drawer. onPostCreate reads the theme's
 * primary colour and hands it to the subclass with a readable text colour.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the app's screens. It sets the screen's layout through setContentView(), uses the
 * layout's toolbar as action bar and navigates: on a top-level screen the home button opens a
 * drawer that lists the top-level screens; on a detail screen it goes back to where it came from.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen has somewhere to go with the home button. */
    public static class ParentChecker {
        /**
         * A detail screen can always go back; a top-level screen with the "material" navigation
         * reaches its parents through the drawer, when there are any.
         */
        public boolean isReachable(Activity activity, String navigation) {
            // Only AndromoActivity screens know whether they are detail screens or have parents,
            // so any other activity has nowhere to go.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity screen = (AndromoActivity) activity;
            if (screen.isDetailActivity()) {
                return true;
            }
            String[] parents = screen.getParentClassNamesArray();
            // A top-level screen needs both the "material" navigation and at least one parent
            // class name; a null or empty array, or any other navigation value, leaves the home
            // button without a target.
            return "material".equals(navigation) && parents != null && parents.length > 0;
        }
    }

    /**
     * Set only for top-level screens, by setContentView(int); it stays null on detail screens,
     * which is why onOptionsItemSelected checks it before toggling.
     */
    private DrawerLayout drawerLayout;
    /**
     * Class names of the drawer's rows, in row order, holding only the parents that could be
     * loaded, so a clicked position indexes it directly.
     */
    private final List<String> drawerClasses = new ArrayList<String>();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The colour of the toolbar, and a text colour that reads on it; -1 for no colour. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int contrastColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById: the toolbar lookup below only finds R.id.toolbar once
        // the subclass's layout is in place.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar keeps whatever action bar the theme gives, which may be
            // none, hence the null check below.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // The ad is loaded once the screen is up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The posted task runs on the main thread after onCreate returns; a screen
                // finished in the meantime skips the ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The toolbar's colours are handed on once the screen has made its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            // -1 is the fallback when the theme sets no colorPrimary; as an int it is also opaque
            // white, so a white primary is passed on as no colour too.
            int primary = a.getColor(0, -1);
            a.recycle();
            // The contrast colour is worked out only for a real colour; with -1 both values passed
            // are -1.
            onToolbarSwatchReady(primary, primary == -1 ? -1 : contrastingColor(primary));
        }
    }

    /** A top-level screen's layout goes into the navigation drawer's content. */
    @Override
    public void setContentView(int layoutResID) {
        if (isDetailActivity()) {
            super.setContentView(layoutResID);
            return;
        }
        // A top-level screen gets the drawer layout, and the subclass's layout is inflated into
        // its drawer_content group with attachToRoot true, so it becomes a child there.
        super.setContentView(R.layout.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ViewGroup content = (ViewGroup) findViewById(R.id.drawer_content);
        getLayoutInflater().inflate(layoutResID, content, true);
        // The drawer is filled each time a top-level layout is set, because only now does
        // drawer_list exist.
        fillDrawer((ListView) findViewById(R.id.drawer_list));
    }

    private void fillDrawer(ListView list) {
        String[] classes = getParentClassNamesArray();
        List<String> titles = new ArrayList<String>();
        // The loop condition also covers a null array, which leaves the drawer empty.
        for (int i = 0; classes != null && i < classes.length; ++i) {
            try {
                // A parent class that can't be loaded is left out of the drawer rather than
                // listed.
                Class.forName(classes[i]);
            } catch (ClassNotFoundException e) {
                continue;
            }
            drawerClasses.add(classes[i]);
            // The title is looked up by i, the index in the full parent array, so titles stay
            // matched to their classes after skipped entries; with parents A, B, C and B missing,
            // the rows are A with title 0 and C with title 2.
            titles.add(ResourceLookup.getName(this, i));
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the new screen starts, so it is not still open on
                // return.
                drawerLayout.closeDrawer(GravityCompat.START);
                // position is the row's index in titles, which matches drawerClasses because both
                // lists only ever gain entries together.
                startActivity(new Intent().setClassName(AndromoActivity.this, drawerClasses.get(position)));
            }
        });
    }

    public void setToolbarTitle(int resId) {
        // Both the activity title and the action bar title are set; the action bar may be missing,
        // and then only the activity title changes.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Loads the screen's ad; screens that show one override this. */
    public void onDelayedAdLoad() {
    }

    /** Ends the subclass's menu setup; the menu is shown when display is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // The menu is shown only when the default menu handling agrees and the subclass asks for
        // it through display.
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is handled only when the screen has a target for it; otherwise the item
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    // The false opens the drawer without animation.
                    drawerLayout.openDrawer(GravityCompat.START, false);
                }
            }
            // The event counts as handled even on a top-level screen without a drawer, where
            // nothing happens.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static int contrastingColor(int color) {
        // Perceived brightness as a weighted sum of the 0–255 channels, so it runs from 0 to 255:
        // pure red gives 0.299*255 ≈ 76 and white text, while yellow gives 76 + 150 ≈ 226 and
        // black text.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
