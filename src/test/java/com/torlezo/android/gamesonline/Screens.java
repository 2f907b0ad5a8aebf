package com.torlezo.android.gamesonline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user sees of a list screen: waits for its loading dialog to close, then reads its rows. */
final class Screens {

    static <T extends Activity> T loaded(T activity) throws InterruptedException {
        Dialog loading = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 30000; loading.isShowing(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("loading dialog still showing");
            }
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    /** The rows that the list's adapter holds once the load has handed its result to the UI thread, before that runs it. */
    static int rowsWhileLoading(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return list(activity).getAdapter().getCount();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.lv);
    }

    /** Each row as the list's adapter draws it: the texts of its views, joined. */
    static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
