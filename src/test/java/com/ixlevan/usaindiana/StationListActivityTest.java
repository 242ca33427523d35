package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    @Test
    public void listsTheStationsAndOpensTheOneTapped() {
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(35, list.getAdapter().getCount());
        assertEquals("Radio 100503", list.getAdapter().getItem(3));
        list.performItemClick(null, 3, 3);
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.ixlevan.usaindiana.Radio100503", started.getComponent().getClassName());
    }

}
