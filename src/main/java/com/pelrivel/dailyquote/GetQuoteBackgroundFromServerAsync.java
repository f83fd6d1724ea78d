package com.pelrivel.dailyquote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets the day's background for a theme from the quote server whose URL QuoteFragment saved in
 * the shared preferences, then shows it with its photo info. Parameter of execute: the theme.
 */
public class GetQuoteBackgroundFromServerAsync extends AsyncTask<String, Void, Bitmap>
{
    private Context _context;
    private ImageView _imgView;
    private TextView _txtViewPhotoInfo;
    private String _photoInfo;

    public GetQuoteBackgroundFromServerAsync(Context context, ImageView imgView, TextView txtViewPhotoInfo)
    {
        _context = context;
        _imgView = imgView;
        _txtViewPhotoInfo = txtViewPhotoInfo;
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        String server = _context.getSharedPreferences(_context.getString(R.string.prefName), Context.MODE_PRIVATE).getString("URL", "");
        try
        {
            URL url = new URL(server + "background?theme=" + URLEncoder.encode(params[0], "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            _photoInfo = connection.getHeaderField("Photo-Info");
            return BitmapFactory.decodeStream(connection.getInputStream());
        }
        catch(IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap background)
    {
        //On failure the background and the photo info stay as they are
        if(background != null)
        {
            _imgView.setImageBitmap(background);
            _txtViewPhotoInfo.setText(_photoInfo);
        }
    }
}
