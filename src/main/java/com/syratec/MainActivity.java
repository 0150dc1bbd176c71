/*
 * Builds a plain list from the TITLES string resources and, on a tap, starts the activity whose
 * class name is the package plus the SCREENS entry at the same position.
 */
package com.syratec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to TITLES: the row at position i shows TITLES[i] and opens SCREENS[i], so both
     * arrays must keep the same length and order.
     */
    static final String[] SCREENS = { "Radio255532", "Radio255533", "Radio255534", "Radio255535", "Radio255536",
            "Radio255537", "Radio255538" };
    static final int[] TITLES = { R.string.Radio255532_activity_title, R.string.Radio255533_activity_title,
            R.string.Radio255534_activity_title, R.string.Radio255535_activity_title, R.string.Radio255536_activity_title,
            R.string.Radio255537_activity_title, R.string.Radio255538_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves a name such as "com.syratec.Radio255532" only at tap time, so a screen missing
        // from the manifest fails with ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, "com.syratec." + SCREENS[position]));
    }
}
