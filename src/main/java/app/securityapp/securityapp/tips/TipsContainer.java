/*
 * Subclasses FrameLayout without adding behavior; its three constructors only forward their
 * arguments, so it can be built in code or inflated from XML with or without a default style.
 */
package app.securityapp.securityapp.tips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TipsContainer extends FrameLayout {
    public TipsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TipsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsContainer(Context context) {
        super(context);
    }
}
