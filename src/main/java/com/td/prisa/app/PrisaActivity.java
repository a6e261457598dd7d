/*
 * Ties one AppConfigParser to the activity's life. onCreate prepares the download helper, sets the
 * parser's URI and starts it; the parser calls back into onParserPostExecute, and onDestroy
 * releases it. The text view is the whole content view, so a failed result fills it with a message
 * and a successful one fills it with station names.
 */
package com.td.prisa.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.parser.AppConfigParser;
import com.brivalor.parser.Parser;

/**
 * Loads the app config from the appConfigUri setting and shows the names of the enabled
 * stations, one a line, or the message of the parse result when the load fails.
 */
public class PrisaActivity extends Activity implements Parser.ParserListener
{
    private TextView mTextView;
    private AppConfigParser mAppConfigParser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each creation builds the helper's service anew on the application's cache dir, before
        // any download starts.
        DownloadServiceHelper.init(getApplicationContext());

        mTextView = new TextView(this);
        setContentView(mTextView);

        mAppConfigParser = new AppConfigParser(getApplicationContext());
        mAppConfigParser.setUri(Uri.parse(getString(R.string.appConfigUri)));
        mAppConfigParser.addParserListener(this);
        mAppConfigParser.parseAsync();
    }

    @Override
    public void onParserPostExecute(Parser parser, Parser.ParseResult result)
    {
        if (result != Parser.ParseResult.SUCCESS)
        {
            // getStringResId gives a string resource id, so the view shows that result's message.
            mTextView.setText(result.getStringResId());
            return;
        }

        StringBuilder stationNames = new StringBuilder();
        for (Bundle stationBundle : mAppConfigParser.getStationBundleList())
        {
            // Each name ends with a newline, so three stations give three lines and a trailing
            // line break. A station without a Name appends the text null.
            stationNames.append(stationBundle.getString("Name")).append('\n');
        }
        mTextView.setText(stationNames);
    }

    @Override
    protected void onDestroy()
    {
        // The parser is released before super, so it no longer reports to this activity.
        mAppConfigParser.release();
        super.onDestroy();
    }
}
