package com.hs.wecript.Activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.hs.wecript.Service.CallingService;

/**
 * Base activity of the screens that use the calling service: it binds CallingService while the
 * activity lives, and once bound, keeps its binder and calls onServiceConnected().
 */
public class Main extends AppCompatActivity {

    private CallingService.CallingFunctions callingFunctions;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // CallingService.onBind returns its CallingFunctions binder, which is what makes this
            // cast hold.
            callingFunctions = (CallingService.CallingFunctions) service;
            // A host that does not create the service hands a null binder: nothing to call then.
            if (callingFunctions != null) {
                Main.this.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, CallingService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy pairs the bindService made in onCreate exactly once.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Called once the calling service is bound; getCallingFunctions() is ready from here on.
     */
    protected void onServiceConnected() {
    }

    /**
     * This is null until the service connection has delivered a non-null binder.
     */
    protected CallingService.CallingFunctions getCallingFunctions() {
        return callingFunctions;
    }
}
