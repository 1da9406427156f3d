/*
 * Launches the Main activity in a new task whenever this receiver gets a broadcast; the intent's
 * action is not checked.
 */
package com.cyletec.coreorientation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartUp extends BroadcastReceiver {

    public StartUp() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, Main.class);
        // A receiver's context is not an activity, so this start needs its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);


    }

}
