package com.pelrivel.dailyquote;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the day's quote and background for the theme in its arguments. It keeps favourites in
 * shared preferences as JSON and arms a daily notification alarm.
 */
public class QuoteFragment extends Fragment{
    View v;
    private boolean _isToolbarDisplayed = true;
    private boolean _isPhotoInfoDisplayed = false;
    private List<Quote> _favList = new ArrayList<Quote>();
    private PendingIntent _alarmIntent;
    private boolean _faved = false;
    // Background kept in memory across recreation: a large bitmap overflows the saved-state bundle
    private static Bitmap _savedBackground;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.quote_fragment,container,false);

        final Bundle bundle = getArguments(); //Reference to the fragment's arguments

        // On API 21 and above, a placeholder view fills the status bar height so content sits
        // below it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //Set an empty view the same size as the status bar if its API21 or above
            v.findViewById(R.id.fillOutStatusBar).setVisibility(View.VISIBLE);

        final SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.prefName), Context.MODE_PRIVATE); //Reference to SharePref
        final SharedPreferences.Editor editor = sharedPref.edit();

        // URL and Theme are stored before the favourites check below and before favQuote. Both
        // read Theme back from these preferences.
        editor.putString("URL", bundle.getString("URL"));
        editor.putString("Theme", bundle.getString("Theme"));
        editor.commit();

        final Toolbar tbar = (Toolbar) v.findViewById(R.id.toolbarFrag);
        _isToolbarDisplayed = true;

        Handler h = new Handler(); //Used to hide the toolbar
        h.postDelayed(new Runnable() {
            public void run() {
                // Flag check keeps the delayed hide from sliding out a toolbar the user already
                // hid within the first 2 seconds.
                if(_isToolbarDisplayed) {
                    YoYo.with(Techniques.SlideOutUp).duration(500).playOn(tbar);
                    _isToolbarDisplayed = false;
                }
            }
        }, 2000);

        ImageView btnMenu = (ImageView)v.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Cast requires the hosting activity to be a MaterialNavigationDrawer.
                MaterialNavigationDrawer activity = (MaterialNavigationDrawer) getActivity();
                activity.openDrawer();
            }
        });

        final ImageView btnFav = (ImageView)v.findViewById(R.id.btnFav);
        btnFav.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // _faved blocks a second entry for the same day and theme. It is set only when
                // favQuote saved an entry, so the icon reflects the saved entry.
                int favCount = _favList.size();
                favQuote();
                if(_favList.size() > favCount)
                {
                    btnFav.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_white_24dp));
                    _faved = true;
                }
            }
        });

        ImageView btnShare = (ImageView)v.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareButton();
            }
        });

        ImageView btnRefresh = (ImageView)v.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refreshButton(bundle.getString("URL"), bundle.getString("Theme"));
            }
        });

        ImageView btnInfo = (ImageView)v.findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                photoInfo();
            }
        });

        ImageView tint = (ImageView)v.findViewById(R.id.photoInfoTint);
        tint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                photoInfo();
            }
        });

        RelativeLayout everything = (RelativeLayout)v.findViewById(R.id.everything);
        everything.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toolbar slides in only when it is hidden and photo info is closed. Every other
                // tap slides it out, including while photo info is open.
                if(!_isToolbarDisplayed && !_isPhotoInfoDisplayed) {
                    YoYo.with(Techniques.SlideInDown).duration(500).playOn(tbar);
                    _isToolbarDisplayed = true;
                }
                else {
                    YoYo.with(Techniques.SlideOutUp).duration(500).playOn(tbar);
                    _isToolbarDisplayed = false;
                }
            }
        });

        /*----------------------------------------------
        | Set up all view elements and fill out default values
        | --------------------------------------------*/
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText(bundle.getString("Title"));

        TextView txtView = (TextView) v.findViewById(R.id.txtViewQuote);

        ImageView imgView = (ImageView) v.findViewById(R.id.imgViewQuote);

        TextView txtViewPhotoInfo = (TextView) v.findViewById(R.id.txtViewPhotoInfo);

        final CardView card = (CardView) v.findViewById(R.id.cardViewQuote);

        final CardView cardPhoto = (CardView) v.findViewById(R.id.cardViewPhotoInfo);
        // Photo info card and tint start hidden, matching _isPhotoInfoDisplayed = false. photoInfo
        // toggles both together.
        cardPhoto.setVisibility(View.GONE);
        tint.setVisibility(View.GONE);

        if(savedInstanceState != null) //If there is saved state, load values from the bundle
        {
            txtViewPhotoInfo.setText(savedInstanceState.getString("PhotoInfoText")); //Load Photo Info

            // Empty saved text means no quote was showing when state was saved, so a fresh one is
            // fetched. The card stays hidden and is handed to the task.
            if(!savedInstanceState.getString("QuoteText").isEmpty()) //Load quote
                txtView.setText(savedInstanceState.getString("QuoteText"));
            else //If the quote was supposed to be loaded, load a new quote
            {
                card.setVisibility(View.GONE);
                new GetQuoteTextFromServerAsync(getActivity(), txtView, card).execute(bundle.getString("URL"), bundle.getString("Theme"));
            }

            // Background is only kept if the image view had a drawable at save time.
            // Otherwise a new one is fetched.
            if (_savedBackground != null) //Load Background
                imgView.setImageBitmap(_savedBackground);
            else //If the background was supposed to be loaded, load a new background
                new GetQuoteBackgroundFromServerAsync(getActivity(), imgView, txtViewPhotoInfo).execute(bundle.getString("Theme"));
        }
        else //If there is no saved state, load everything fresh
        {
            card.setVisibility(View.GONE);
            new GetQuoteTextFromServerAsync(getActivity(), txtView, card).execute(bundle.getString("URL"), bundle.getString("Theme")); //Load quote
            new GetQuoteBackgroundFromServerAsync(getActivity(), imgView, txtViewPhotoInfo).execute(bundle.getString("Theme")); //Load Background
        }

		/*----------------------------------------------
		| Define a Shared Preferences reference
		| --------------------------------------------*/
        SharedPreferences _prefs = getActivity().getSharedPreferences(getString(R.string.prefName), Context.MODE_PRIVATE);

		/*----------------------------------------------
		| If a value has already been stored, put it in the List
		| --------------------------------------------*/
        if(_prefs.getString("FavList", null) != null)
        {
            // Stored list replaces the empty default. With no FavList key the list stays empty and
            // nothing is shown as favourited.
            Gson gson = new Gson();

            //Get Json string from Shared Pref
            String json = _prefs.getString("FavList", null);

            //Set a new ArrayList type that Gson can use for casting
            Type type = new TypeToken<ArrayList<Quote>>() {}.getType();

            //Cast the Json String into the ArrayList<Quote>
            _favList = gson.fromJson(json, type);
        }

		/*----------------------------------------------
		| Get today's date
		| --------------------------------------------*/
        Calendar c = Calendar.getInstance();
        // Must stay identical to the pattern in favQuote. Favourites are matched by plain string
        // equality, and the day is written without zero padding.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/d");
        String formattedDate = df.format(c.getTime());

		/*----------------------------------------------
		| Loop through _favList and check if this quote has already been favorited today, if it is then fill in the favorite Icon
		| --------------------------------------------*/
        _faved = false;

        for(int i = 0; i < _favList.size(); i ++)
        {
            Quote q = _favList.get(i);

            // A quote counts as favourited when both its date string and its theme equal today's
            // date and the stored Theme. There is no break, so any matching entry sets the filled
            // icon.
            if(q.Date.equals(formattedDate) && q.Theme.equals(_prefs.getString("Theme", "")))
            {
                btnFav.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_white_24dp));
                _faved = true;
            }
        }

        // A new ad request is made on every view creation and again on each refresh.
        adConstructor();
        setAlarm();

        return v;
    }

    public void favQuote()
    {
        TextView txtView = (TextView) v.findViewById(R.id.txtViewQuote);
        // Adds nothing when the quote text is empty or today's quote is already favourited.
        if(!txtView.getText().equals("") && !_faved) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/d");
            String formattedDate = df.format(c.getTime());

            //Save quote to Fav list in SharedPref
            SharedPreferences _prefs = getActivity().getSharedPreferences(getString(R.string.prefName), Context.MODE_PRIVATE);
            _favList.add(new Quote(txtView.getText().toString(), formattedDate, _prefs.getString("Theme", "")));
            SharedPreferences.Editor editor = _prefs.edit();
            Gson gson = new Gson();
            // The whole list is serialised and replaces the stored FavList value, so the stored
            // list always holds every favourite, including this one.
            String json = gson.toJson(_favList);
            editor.putString("FavList", json);
            editor.commit();
        }
    }

    public void shareButton()
    {
        //Prepare share Intent values
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Daily Quote");
        intent.putExtra(Intent.EXTRA_TEXT, ((TextView) v.findViewById(R.id.txtViewQuote)).getText());

        //Show share chooser
        Intent mailer = Intent.createChooser(intent, null);
        startActivity(mailer);
    }

    public void refreshButton(String URL, String Theme)
    {
        //Animate the card out and load new quote
        adConstructor();
        CardView card = (CardView) v.findViewById(R.id.cardViewQuote);
        // Card slides out over 250 ms while new quote text and background are requested, using the
        // same URL and Theme as the first load.
        YoYo.with(Techniques.SlideOutRight).duration(250).playOn(card);
        new GetQuoteTextFromServerAsync(getActivity(), (TextView) v.findViewById(R.id.txtViewQuote), card).execute(URL, Theme);
        new GetQuoteBackgroundFromServerAsync(getActivity(), (ImageView) v.findViewById(R.id.imgViewQuote), (TextView) v.findViewById(R.id.txtViewPhotoInfo)).execute(Theme);
    }

    public void photoInfo()
    {
        final CardView card = (CardView) v.findViewById(R.id.cardViewPhotoInfo);
        final ImageView tint = (ImageView) v.findViewById(R.id.photoInfoTint);

        if(!_isPhotoInfoDisplayed)
        {
            card.setVisibility(View.VISIBLE);
            tint.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp).duration(500).playOn(card);
            YoYo.with(Techniques.FadeIn).duration(500).playOn(tint);
            _isPhotoInfoDisplayed = true;
        }
        else
        {
            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(card);
            YoYo.with(Techniques.FadeOut).duration(500).playOn(tint);
            _isPhotoInfoDisplayed = false;

            //Handler to delay visibilty of photo info card
            Handler h = new Handler();
            // 501 ms is one past the 500 ms slide-out and fade-out, so the card and tint are
            // hidden only after both animations end. Hiding them sooner would cut the animations
            // short. Photo info reopened meanwhile stays shown.
            h.postDelayed(new Runnable() {
                public void run() {
                    if(!_isPhotoInfoDisplayed) {
                        card.setVisibility(View.GONE);
                        tint.setVisibility(View.GONE);
                    }
                }
            }, 501);
        }
    }

    private void setAlarm()
    {
		/*----------------------------------------------
		| Set a daily repeating alarm to use for notifications
		| --------------------------------------------*/

        Intent intent = new Intent(getActivity(), DisplayNotificationBroadRec.class);

        // Request code 0 and flags 0 give an equal PendingIntent on every call. AlarmManager
        // replaces an alarm with an equal PendingIntent, so recreating the view re-arms one alarm
        // instead of adding more.
        _alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 1);

        // Alarm time is today at 00:01, keeping the current seconds. If that has already passed,
        // for example at 09:30, the first alarm moves to tomorrow at 00:01 and then repeats every
        // INTERVAL_DAY.
        if((calendar.getTimeInMillis() - System.currentTimeMillis()) < 0)
            calendar.add(Calendar.DATE, 1);

        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, _alarmIntent);
    }

    private void adConstructor()
    {
        AdView mAdView = (AdView) v.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    /*----------------------------------------------
    | Saves all view's values and puts them in the bundle
    | --------------------------------------------*/
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // super is called first so the framework's own view state is saved before the quote, photo
        // info and background are added.
        super.onSaveInstanceState(outState);

        //Save Quote Text
        outState.putString("QuoteText", ((TextView)v.findViewById(R.id.txtViewQuote)).getText().toString());

        //Save Photo Info Text
        outState.putString("PhotoInfoText", ((TextView)v.findViewById(R.id.txtViewPhotoInfo)).getText().toString());

        //Save Background Image
		/*----------------------------------------------
		| Get the imageview background bitmap, then keep it in _savedBackground
		| --------------------------------------------*/
        ImageView imgView = (ImageView) v.findViewById(R.id.imgViewQuote);
        // getDrawable is null before any background has loaded, in which case nothing is kept.
        BitmapDrawable bmDraw = (BitmapDrawable) imgView.getDrawable();

        _savedBackground = bmDraw != null ? bmDraw.getBitmap() : null;
    }
}
