package com.pelrivel.dailyquote;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets the day's quote for a theme from the quote server, then shows it in the quote card.
 * Parameters of execute: the server's URL and the theme.
 */
public class GetQuoteTextFromServerAsync extends AsyncTask<String, Void, String>
{
    private Context _context;
    private TextView _txtView;
    private CardView _card;

    public GetQuoteTextFromServerAsync(Context context, TextView txtView, CardView card)
    {
        _context = context;
        _txtView = txtView;
        _card = card;
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            URL url = new URL(params[0] + "quote?theme=" + URLEncoder.encode(params[1], "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            //The quote is one line of UTF-8 text
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            return reader.readLine();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String quote)
    {
        //On failure the text and the card stay as they are
        if(quote == null)
        {
            Toast.makeText(_context, R.string.quoteError, Toast.LENGTH_SHORT).show();
            return;
        }

        _txtView.setText(quote);
        _card.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInLeft).duration(250).playOn(_card);
    }
}
