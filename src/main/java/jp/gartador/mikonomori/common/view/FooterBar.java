/*
 * Builds one equal-width, centered TextView tab per string in R.array.footer_tabs, and update()
 * restyles them from the currentScreen field of the RootActivityImpl the bar sits in, so
 * currentScreen must be set before update() is called.
 */
package jp.gartador.mikonomori.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gartador.mikonomori.R;
import jp.gartador.mikonomori.RootActivityImpl;

/**
 * The footer tabs, one per label of R.array.footer_tabs. update() marks the tab at the activity's
 * currentScreen as selected.
 */
public class FooterBar extends LinearLayout {
    public FooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (String label : getResources().getStringArray(R.array.footer_tabs)) {
            TextView tab = new TextView(context);
            tab.setText(label);
            tab.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the bar evenly, so with four labels each tab takes a
            // quarter of the width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void update() {
        int currentScreen = ((RootActivityImpl) getContext()).currentScreen;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // A currentScreen outside 0 to getChildCount() - 1 leaves every tab unselected and
            // grey.
            boolean selected = i == currentScreen;
            tab.setSelected(selected);
            tab.setTextColor(selected ? Color.WHITE : Color.parseColor("#9e9e9e"));
            tab.setBackgroundColor(selected ? Color.parseColor("#9e2b25") : Color.TRANSPARENT);
        }
    }
}
