package jp.gartador.mikonomori.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.gartador.mikonomori.R;

/**
 * The header with a left button (position 0) and a right button (position 1). A button type picks
 * the label from R.array.header_buttons, and an empty label hides the button. A state of 0 shows
 * the button disabled.
 */
public class HeaderBar extends LinearLayout {
    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonType(int type, int position) {
        // type indexes the array directly; -1 or any value past its end throws
        // ArrayIndexOutOfBoundsException.
        String label = getResources().getStringArray(R.array.header_buttons)[type];
        // The child at position must be a Button in the layout.
        Button button = (Button) getChildAt(position);
        button.setText(label);
        // INVISIBLE rather than GONE keeps the space, so the other button does not shift.
        button.setVisibility(label.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    public void setButtonState(int state, int position) {
        // Any nonzero state enables the button.
        getChildAt(position).setEnabled(state != 0);
    }

    public void setLeftButtonType(int type) {
        setButtonType(type, 0);
    }

    public void setLeftButtonState(int state) {
        setButtonState(state, 0);
    }

    public void setRightButtonType(int type) {
        setButtonType(type, 1);
    }

    public void setRightButtonState(int state) {
        setButtonState(state, 1);
    }
}
