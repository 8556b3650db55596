package com.ralvevo.umer0127;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewAttributes
{
    static final class Styleable
    {
        // Index 0 is the slide duration (android:duration)
        static final int[] SlidingPanel = { android.R.attr.duration };
    }
}
