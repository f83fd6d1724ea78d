package com.pelrivel.dailyquote;

/**
 * One favourite: the quote's text, the day it was shown (yyyy/MM/d) and its theme. QuoteFragment
 * keeps a list of them as JSON under FavList.
 */
public class Quote
{
    public String Text;
    public String Date;
    public String Theme;

    public Quote(String text, String date, String theme)
    {
        Text = text;
        Date = date;
        Theme = theme;
    }
}
