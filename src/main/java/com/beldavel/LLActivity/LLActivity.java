package com.beldavel.LLActivity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity. The managers reach the running game through it.
 */
public class LLActivity extends Activity
{
    public static LLActivity selfInstance;

    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
    }
}
