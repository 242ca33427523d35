/*
 * Checks that the launcher lists every station, that tapping a row opens that station and Up
 * returns to the list, and when AndromoActivity.ParentChecker treats a parent as reachable.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    @Test
    public void opensTheStationTappedAndUpComesBack() {
        AppHost host = new AppHost();
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // 35 rows, matching the station list in StationTest.
        assertEquals(35, list.getAdapter().getCount());
        assertEquals("Radio 100499", list.getAdapter().getItem(0));
        // A click with a null view at position 0 selects the first station.
        list.performItemClick(null, 0, 0);
        // The launcher's intent is only recorded, not run; host.open starts the activity it names.
        Activity station = host.open(shadowOf(launcher).getNextStartedActivity()).get();
        assertTrue(station instanceof Radio100499);

        station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes Up return to the launcher already in the back stack instead of stacking
        // a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(station.isFinishing());
    }

    @Test
    public void aParentIsReachableOnlyWhenItsClassIsAnotherActivity() {
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        Radio100499 station = Robolectric.buildActivity(Radio100499.class).get();
        assertTrue(checker.isReachable(station, "material"));
        assertFalse(checker.isReachable(Robolectric.setupActivity(StationListActivity.class), "material"));
        // Every parent named here fails: a class that does not exist, a class that is not an
        // activity, and the station's own class.
        AndromoActivity orphan = new Radio100499() {
            @Override
            public String[] getParentClassNamesArray() {
                return new String[] {"com.ixlevan.usaindiana.NoSuchActivity", "java.lang.String", getClass().getName()};
            }
        };
        assertFalse(checker.isReachable(orphan, "material"));
    }
}
