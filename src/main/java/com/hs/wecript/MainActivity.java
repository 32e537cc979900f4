package com.hs.wecript;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hs.wecript.Activities.Main;
import com.hs.wecript.Activities.MyProfile;
import com.hs.wecript.Activities.SelectGroup_Members;
import com.hs.wecript.Activities.Settings;
import com.hs.wecript.Fragments.Calls;
import com.hs.wecript.Fragments.NewsFeeds;

/**
 * The main screen: the news feed or the call log, one at a time, switched by two buttons. Each
 * fragment sets its own toolbar as the action bar; the options menu is the activity's.
 */
public class MainActivity extends Main {

    private Button mNewsButton;
    private Button mCallsButton;
    private DatabaseReference mRootRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate binds the calling service, through Main.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mRootRef = FirebaseDatabase.getInstance().getReference();

        mNewsButton = (Button) findViewById(R.id.btn_news);
        mCallsButton = (Button) findViewById(R.id.btn_calls);

        mNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap makes a new fragment that replaces the shown one, so the previous
                // fragment's state is not kept.
                showFragment(new NewsFeeds());
            }
        });

        mCallsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new Calls());
            }
        });

        // On a re-creation the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            showFragment(new NewsFeeds());
        }
    }

    private void showFragment(Fragment fragment) {
        // commit() runs later on the main thread, and replace removes whatever main_container
        // holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.main_settings) {
            startActivity(new Intent(MainActivity.this, Settings.class));
            return true;
        }

        if (id == R.id.main_my_profile) {
            startActivity(new Intent(MainActivity.this, MyProfile.class));
            return true;
        }

        if (id == R.id.main_new_group) {
            // The new group's key is made here; SelectGroup_Members writes the group under it.
            String groupId = mRootRef.child("Group_Metadata").push().getKey();
            Intent intent = new Intent(MainActivity.this, SelectGroup_Members.class);
            // The key goes under the extra name "from_user_id", the same one GroupWindow reads.
            intent.putExtra("from_user_id", groupId);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
