package com.w38s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the whole task: started on top of a cleared task, it finishes and removes it.
 */
public class ExitActivity extends Activity {

    public static void exitApp(Context context) {
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes every other
        // activity of the task first.
        context.startActivity(new Intent(context, ExitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This also removes the task from the recents list.
        finishAndRemoveTask();
    }
}
