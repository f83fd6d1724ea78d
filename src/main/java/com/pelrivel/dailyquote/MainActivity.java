package com.pelrivel.dailyquote;

import android.os.Bundle;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

/**
 * The launcher activity: a drawer with one section a theme, each a QuoteFragment.
 */
public class MainActivity extends MaterialNavigationDrawer
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        for(String theme : getResources().getStringArray(R.array.themes))
        {
            //The fragment reads the server's URL, the theme and its title from its arguments
            Bundle args = new Bundle();
            args.putString("URL", getString(R.string.serverUrl));
            args.putString("Theme", theme);
            args.putString("Title", theme);

            QuoteFragment fragment = new QuoteFragment();
            fragment.setArguments(args);
            addSection(theme, fragment);
        }
    }
}
