// Stand-in for Google Mobile Ads' AdView: a plain view that a layout can inflate. No ad service is
// reached here, so a requested ad never arrives and the banner stays blank.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
