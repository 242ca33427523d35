/*
 * Shows every station as a row of a plain list and opens the station a tapped row names. Rows are
 * filled from TITLES in array order, so a row's position indexes TITLES directly in onItemClick
 * and no other row data is kept. The class to open is not stored anywhere: it is derived from the
 * title resource's entry name at tap time.
 */
package com.ixlevan.usaindiana;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's launcher and the stations' parent (R.array.activity_000_classes): lists the stations by
 * title and opens the one tapped.
 */
public class StationListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** Each station's title; the station's class shares the title's name up to the first '_'. */
    private static final int[] TITLES = {
            R.string.Radio100499_activity_title,
            R.string.Radio100500_activity_title,
            R.string.Radio100501_activity_title,
            R.string.Radio100503_activity_title,
            R.string.Radio100504_activity_title,
            R.string.Radio100505_activity_title,
            R.string.Radio100506_activity_title,
            R.string.Radio100507_activity_title,
            R.string.Radio100508_activity_title,
            R.string.Radio100509_activity_title,
            R.string.Radio100510_activity_title,
            R.string.Radio100511_activity_title,
            R.string.Radio100512_activity_title,
            R.string.Radio100513_activity_title,
            R.string.Radio100514_activity_title,
            R.string.Radio100515_activity_title,
            R.string.Radio100516_activity_title,
            R.string.Radio100517_activity_title,
            R.string.Radio100518_activity_title,
            R.string.Radio100519_activity_title,
            R.string.Radio100520_activity_title,
            R.string.Radio100521_activity_title,
            R.string.Radio100522_activity_title,
            R.string.Radio100523_activity_title,
            R.string.Radio100524_activity_title,
            R.string.Radio100525_activity_title,
            R.string.Radio100526_activity_title,
            R.string.Radio100527_activity_title,
            R.string.Radio100528_activity_title,
            R.string.Radio100529_activity_title,
            R.string.Radio100530_activity_title,
            R.string.Radio100531_activity_title,
            R.string.Radio100532_activity_title,
            R.string.Radio100533_activity_title,
            R.string.Radio100534_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Strings are resolved once per creation, in the current locale, and the array order
        // becomes the row order.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The list is built in code and is the whole content view, so no layout resource is used;
        // AppHost finds it as the first child of android.R.id.content.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The resource entry name carries the class, not the displayed text:
        // R.string.Radio100499_activity_title has entry name "Radio100499_activity_title", which
        // is cut at its first '_' to "Radio100499", so the activity started is getPackageName() +
        // ".Radio100499". Every title's entry name must hold a '_', and its prefix must name an
        // activity class under the app's package name.
        String name = getResources().getResourceEntryName(TITLES[position]);
        startActivity(new Intent().setClassName(this, getPackageName() + "." + name.substring(0, name.indexOf('_'))));
    }
}
