/*
 * Robolectric tests drive MainActivity through its views. start() builds the activity, and the
 * helpers idle the main looper so that task results and animation frames get delivered. Tests that
 * need quotes start QuoteServer on port 8080, and stopServer shuts it down after each test. A test
 * that starts the server only after start() sees the first load fail.
 */
package com.pelrivel.dailyquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import quoteserver.QuoteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Stays null in tests that never start the server, and the rotation test sets it back to null
     * after stopping it.
     */
    private HttpServer _server;
    /**
     * Kept so tests can recreate the activity. Each recreate builds a new instance, so _activity
     * must be read again from the controller.
     */
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @After
    public void stopServer()
    {
        // Without this check, tests that have no server would throw here.
        if(_server != null)
            _server.stop(0);
        //The animation library keeps running animations in static lists: let them end here
        idleFor(1000);
    }

    private void start()
    {
        // setup() takes the activity through create, start and resume, so the first section's
        // fragment is attached and its loads have begun.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
    }

    //Runs the main looper until the condition holds, for the server tasks' results
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 100 rounds of 50 ms, so about 5 seconds, before the assert below fails the test.
        for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            // The sleep gives the task's network call time on its background thread before idling
            // delivers onPostExecute.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    //Lets time pass in steps, so animations run frame by frame
    private static void idleFor(long millis)
    {
        // Example: idleFor(2600) runs 26 steps of 100 ms. A length that is not a multiple of 100
        // rounds up, so 650 becomes 7 steps, or 700 ms.
        for(long i = 0; i < millis; i += 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View view(int id)
    {
        // Searches the whole current window, so after a theme switch it finds the newly shown
        // fragment's views.
        return _activity.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private void quoteShown() throws InterruptedException
    {
        // The card becoming visible and the image getting a drawable come from the two separate
        // loads, text and background, so this waits for both.
        waitFor(() -> view(R.id.cardViewQuote).getVisibility() == View.VISIBLE && ((ImageView) view(R.id.imgViewQuote)).getDrawable() != null);
    }

    //Opens the drawer and picks the theme's title
    private void pickTheme(String theme)
    {
        view(R.id.btnMenu).performClick();
        ArrayList<View> items = new ArrayList<View>();
        // Matching is on contained text and can also hit other views that show the theme's name,
        // such as the title. The filter below keeps only the shown, clickable drawer items.
        _activity.getWindow().getDecorView().findViewsWithText(items, theme, View.FIND_VIEWS_WITH_TEXT);
        for(View item : items)
            if(item.isShown() && item.hasOnClickListeners())
                item.performClick();
        // Fragment transactions commit asynchronously, so the looper must run before the new
        // section's views exist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Quote[] favourites()
    {
        // Gives null while nothing has ever been stored under FavList, because Gson returns null
        // for null JSON.
        String json = _activity.getSharedPreferences(_activity.getString(R.string.prefName), Context.MODE_PRIVATE).getString("FavList", null);
        return new Gson().fromJson(json, Quote[].class);
    }

    private int favIcon()
    {
        // Tells which drawable resource the favourite button currently shows, the filled or the
        // border icon.
        return shadowOf(((ImageView) view(R.id.btnFav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsOnTheFirstThemeAndTheDrawerSwitchesThemes()
    {
        start();
        // android.R.id.content is the container where the drawer places each section's fragment.
        assertTrue(_activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof QuoteFragment);
        assertEquals("Inspiration", text(R.id.txtTitle));

        pickTheme("Wisdom");
        assertEquals("Wisdom", text(R.id.txtTitle));
    }

    @Test
    public void toolbarHidesAfterTwoSecondsAndTapsToggleIt()
    {
        start();
        View toolbar = view(R.id.toolbarFrag);
        assertEquals(0f, toolbar.getTranslationY(), 0f);
        // The two-second delay plus about 600 ms for the hide animation.
        idleFor(2600);
        assertTrue(toolbar.getTranslationY() < 0);

        // A tap anywhere on the root view toggles the toolbar.
        view(R.id.everything).performClick();
        idleFor(600);
        assertEquals(0f, toolbar.getTranslationY(), 0f);

        view(R.id.everything).performClick();
        idleFor(600);
        assertTrue(toolbar.getTranslationY() < 0);
    }

    @Test
    public void infoButtonShowsAndHidesThePhotoInfo()
    {
        start();
        assertEquals(View.GONE, view(R.id.cardViewPhotoInfo).getVisibility());

        view(R.id.btnInfo).performClick();
        idleFor(600);
        assertEquals(View.VISIBLE, view(R.id.cardViewPhotoInfo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.photoInfoTint).getVisibility());

        // Tapping the tint dismisses both the tint and the photo info card.
        view(R.id.photoInfoTint).performClick();
        idleFor(600);
        assertEquals(View.GONE, view(R.id.cardViewPhotoInfo).getVisibility());
        assertEquals(View.GONE, view(R.id.photoInfoTint).getVisibility());
    }

    @Test
    public void showsTheDaysQuoteAndBackgroundForEachTheme() throws Exception
    {
        // Started before the activity so the very first loads succeed. Port 8080 is the port these
        // tests expect the server URL to use.
        _server = QuoteServer.start(8080);
        start();
        quoteShown();
        // The server's Photo-Info header names the theme, which shows the background belongs to
        // this theme.
        assertTrue(text(R.id.txtViewPhotoInfo).contains("Inspiration"));
        String inspiration = text(R.id.txtViewQuote);

        pickTheme("Wisdom");
        quoteShown();
        // Relies on quotes.txt giving the two themes different quotes for today.
        assertFalse(text(R.id.txtViewQuote).equals(inspiration));
        assertTrue(text(R.id.txtViewPhotoInfo).contains("Wisdom"));
    }

    @Test
    public void refreshLoadsTheQuoteOnceTheServerAnswers() throws Exception
    {
        start();
        // The failed request ends on a background thread, so the toast only appears after waiting.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(_activity.getString(R.string.quoteError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.cardViewQuote).getVisibility());

        _server = QuoteServer.start(8080);
        // Refresh repeats the load, which now succeeds.
        view(R.id.btnRefresh).performClick();
        quoteShown();
        assertFalse(text(R.id.txtViewQuote).isEmpty());
    }

    @Test
    public void favouriteStoresTodaysQuoteOnce() throws Exception
    {
        start();
        //No quote loaded: nothing is stored and the icon stays unfavourited
        view(R.id.btnFav).performClick();
        assertNull(favourites());
        assertEquals(R.drawable.ic_favorite_border_white_24dp, favIcon());

        _server = QuoteServer.start(8080);
        view(R.id.btnRefresh).performClick();
        quoteShown();
        view(R.id.btnFav).performClick();
        // A second tap on the same quote neither adds a duplicate nor clears the favourite.
        view(R.id.btnFav).performClick();
        assertEquals(R.drawable.ic_favorite_white_24dp, favIcon());
        assertEquals(1, favourites().length);
        Quote saved = favourites()[0];
        assertEquals(text(R.id.txtViewQuote), saved.Text);
        // In the yyyy/MM/d pattern the month is zero-padded but a single-digit day is not.
        assertEquals(new SimpleDateFormat("yyyy/MM/d").format(Calendar.getInstance().getTime()), saved.Date);
        assertEquals("Inspiration", saved.Theme);

        //Another theme is not favourited; back on this one, the icon is filled again
        pickTheme("Wisdom");
        assertEquals(R.drawable.ic_favorite_border_white_24dp, favIcon());
        pickTheme("Inspiration");
        assertEquals(R.drawable.ic_favorite_white_24dp, favIcon());
    }

    @Test
    public void shareSendsTheQuoteText() throws Exception
    {
        _server = QuoteServer.start(8080);
        start();
        quoteShown();
        view(R.id.btnShare).performClick();

        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text(R.id.txtViewQuote), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void rotationKeepsTheQuoteAndBackgroundWithoutTheServer() throws Exception
    {
        _server = QuoteServer.start(8080);
        start();
        quoteShown();
        // Humour is not the first section, so keeping it after recreation proves the restored
        // fragment was kept rather than the first section being shown again.
        pickTheme("Humour");
        quoteShown();
        String quote = text(R.id.txtViewQuote);
        String photoInfo = text(R.id.txtViewPhotoInfo);
        // With no server left, any reload after recreation would fail and raise the error toast.
        _server.stop(0);
        _server = null;

        // Saves instance state and builds a new activity. Because the saved state is not null, the
        // drawer base skips showing its first section.
        _controller.recreate();
        _activity = _controller.get();
        // Gives any reload that did start time to fail, so the final assert would catch it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Humour", text(R.id.txtTitle));
        assertEquals(quote, text(R.id.txtViewQuote));
        assertEquals(View.VISIBLE, view(R.id.cardViewQuote).getVisibility());
        assertEquals(photoInfo, text(R.id.txtViewPhotoInfo));
        assertTrue(((ImageView) view(R.id.imgViewQuote)).getDrawable() instanceof BitmapDrawable);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyAlarmPostsTheNotification()
    {
        start();
        // After recreation there is still exactly one alarm, so arming it again replaces the
        // earlier one rather than adding a second.
        _controller.recreate();
        _activity = _controller.get();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Formatted in the default time zone, the trigger falls at one minute past midnight.
        assertEquals("00:01", new SimpleDateFormat("HH:mm").format(alarm.getTriggerAtMs()));
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The trigger is the next 00:01, at most one day ahead.
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        assertEquals(DisplayNotificationBroadRec.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing sends the broadcast, and idling delivers it to DisplayNotificationBroadRec.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(_activity.getString(R.string.notificationText), shadowOf(notification).getContentText());
        // A tap on the notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
