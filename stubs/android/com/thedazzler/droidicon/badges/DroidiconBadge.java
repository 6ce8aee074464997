// Stand-in for Droidicon's DroidiconBadge: a LinearLayout; the app uses it only as a clickable view.
package com.thedazzler.droidicon.badges;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DroidiconBadge extends LinearLayout {

    public DroidiconBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
