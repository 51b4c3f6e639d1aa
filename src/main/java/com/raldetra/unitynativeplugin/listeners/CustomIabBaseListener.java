/*
 * Holds the Activity given to each billing listener, for subclasses to use as context.
 */
package com.raldetra.unitynativeplugin.listeners;

import android.app.Activity;

public class CustomIabBaseListener
{
    protected Activity mContext;

    public CustomIabBaseListener(Activity context)
    {
        mContext = context;
    }
}
