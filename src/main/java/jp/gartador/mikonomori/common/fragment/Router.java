package jp.gartador.mikonomori.common.fragment;

import android.os.Bundle;

/**
 * Moves from one screen to another. from is the fragmentTag of the screen that asks, action names
 * the screen to show ("move_web", "move_login_cart_plus", "move_settingtrans") and bundle holds its
 * arguments, such as MOVE_URL.
 */
public interface Router {
    /**
     * The name in from becomes the back stack entry, so back returns to that screen.
     */
    void move(String from, String action, Bundle bundle);
}
