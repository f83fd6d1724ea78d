/*
 * Stand-in for the MaterialNavigationDrawer library, which no registry serves: an activity that
 * shows one section's fragment at a time and lists the sections' titles in a drawer panel.
 */
package it.neokree.materialnavigationdrawer;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class MaterialNavigationDrawer extends Activity
{
    private LinearLayout _drawer;
    private boolean _restored;
    private int _sectionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //After re-creation the fragment manager has put back the section that was showing
        _restored = savedInstanceState != null;

        _drawer = new LinearLayout(this);
        _drawer.setOrientation(LinearLayout.VERTICAL);
        _drawer.setBackgroundColor(Color.rgb(33, 33, 33));
        _drawer.setPadding(0, 96, 0, 0);
        _drawer.setVisibility(View.GONE);
        setContentView(_drawer, new FrameLayout.LayoutParams(Math.round(280 * getResources().getDisplayMetrics().density), FrameLayout.LayoutParams.MATCH_PARENT));
    }

    //Adds a section: its title goes in the drawer, and the first one is shown at the start
    protected void addSection(String title, final Fragment fragment)
    {
        TextView item = new TextView(this);
        item.setText(title);
        item.setTextColor(Color.WHITE);
        item.setTextSize(20);
        item.setPadding(48, 32, 48, 32);
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSection(fragment);
                _drawer.setVisibility(View.GONE);
            }
        });
        _drawer.addView(item);

        if(_sectionCount++ == 0 && !_restored)
            showSection(fragment);
    }

    public void openDrawer()
    {
        _drawer.setVisibility(View.VISIBLE);
        _drawer.bringToFront();
    }

    private void showSection(Fragment fragment)
    {
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
