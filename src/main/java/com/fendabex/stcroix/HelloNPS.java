package com.fendabex.stcroix;

import android.app.Activity;
import android.os.Bundle;

/**
 * Declares no layout and sets no content, so the activity shows nothing of its own.
 */
public class HelloNPS extends Activity
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
