/*
 * Shows the profile layout; all other behavior comes from the Main base class.
 */
package com.hs.wecript.Activities;

import android.os.Bundle;

import com.hs.wecript.R;

public class MyProfile extends Main {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
    }
}
