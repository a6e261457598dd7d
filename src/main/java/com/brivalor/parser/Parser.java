/*
 * Base for parsers that share a source URI and a listener list; subclasses implement cancel and
 * report their outcome through notifyParsePostExecute, which passes a ParseResult to each
 * registered listener. release cancels, drops all listeners and clears the URI.
 */
package com.brivalor.parser;

import android.net.Uri;

import com.brivalor.widget.R;

import java.util.ArrayList;

public abstract class Parser
{
    /**
     * Each result carries a string resource id for its message, read through getStringResId.
     */
    public enum ParseResult
    {
        SUCCESS(R.string.utilLib_success),
        CANCELLED(R.string.utilLib_cancelled),
        APPCONFIG_VERSION_TOO_OLD(R.string.dataLib_error_appconfigTooOld),
        INVALID_URI(R.string.utilLib_error_invalidUri),
        NETWORK_ERROR(R.string.utilLib_error_network),
        SYNTAX_ERROR(R.string.utilLib_error_syntaxError),
        UNKNOWN_ERROR(R.string.utilLib_error_unknown),
        URI_NOT_FOUND(R.string.utilLib_error_uriNotFound);

        private int mStringResId;

        ParseResult(int stringResId)
        {
            mStringResId = stringResId;
        }

        public int getStringResId()
        {
            return mStringResId;
        }
    }
    
    public interface ParserListener
    {
        void onParserPostExecute(Parser parser, ParseResult result);
    }

	/**
	 * Instance field named after the runtime class; a subclass that declares its own static TAG
	 * hides it.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected Uri mUri;
	private ArrayList<ParserListener> mParserListeners;
	
	public abstract void cancel();

    public void release()
    {
        cancel();
        if (mParserListeners != null)
        {
            mParserListeners.clear();
        }
        mUri = null;
    }
	
	public Uri getUri()
	{
		return mUri;
	}
	
	public void setUri(Uri uri)
	{
		mUri = uri;
	}
	
	public void addParserListener(ParserListener listener)
	{
		// The list is created on first use, and duplicate registrations are ignored, so a listener
		// is called once per result.
		if (mParserListeners == null)
		{
			mParserListeners = new ArrayList<Parser.ParserListener>();
		}

		if (!mParserListeners.contains(listener))
		{
			mParserListeners.add(listener);
		}
	}
	
	public void removeParserListener(ParserListener listener)
	{
		if (mParserListeners != null)
		{
			mParserListeners.remove(listener);
		}
	}
	
	protected void notifyParsePostExecute(ParseResult result)
	{
		if (mParserListeners != null)
		{
            // Iterates over a copy so that a listener can add or remove listeners, itself
            // included, during its callback without affecting this round.
            ArrayList<ParserListener> listenersCopy = (ArrayList<ParserListener>)mParserListeners.clone();
			int numListeners = listenersCopy.size();
			for (int i = 0; i < numListeners; i++)
			{
				listenersCopy.get(i).onParserPostExecute(this, result);
			}
		}
	}	
}
