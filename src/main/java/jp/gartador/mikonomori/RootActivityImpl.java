package jp.gartador.mikonomori;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import jp.gartador.mikonomori.common.fragment.BaseFragment;
import jp.gartador.mikonomori.common.fragment.Router;
import jp.gartador.mikonomori.common.view.FooterBar;
import jp.gartador.mikonomori.common.view.HeaderBar;
import jp.gartador.mikonomori.fragment.login.LoginCartPlusFragment;
import jp.gartador.mikonomori.fragment.point.PointFragment;
import jp.gartador.mikonomori.fragment.setting.SettingTransFragment;
import jp.gartador.mikonomori.fragment.web.WebFragment;
import jp.gartador.mikonomori.model.AppConfig;
import jp.gartador.mikonomori.model.AppSettings;
import jp.gartador.mikonomori.model.PointInfo;
import jp.gartador.mikonomori.model.UserInfo;
import jp.gartador.mikonomori.network.api.ApiClient;

/**
 * The launcher activity. It loads the app config, app settings, member info and point info from
 * the API on a worker thread, then shows PointFragment in the container. It holds the data the
 * screens read, the header and footer bars, and moves between screens as their Router.
 */
public class RootActivityImpl extends FragmentActivity implements Router {
    /**
     * Static, so it outlives any one activity; each new instance overwrites it once its own load
     * ends.
     */
    public static AppConfig appConfig;
    public AppSettings appSettings;
    public UserInfo userInfo;
    public PointInfo pointInfo;
    public HeaderBar headerBar;
    public FooterBar footerBar;
    /**
     * Index of the footer tab that FooterBar.update() marks as selected.
     */
    public int currentScreen;
    /**
     * Read straight from the settings JSON; optBoolean gives false when the key is absent or the
     * load failed.
     */
    public boolean forceEan13;
    public String loginReturnTarget;

    float screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity starts afresh: no fragment is restored, the data is loaded again and
        // a new PointFragment is shown.
        super.onCreate(null);
        setContentView(R.layout.activity_root);
        this.headerBar = (HeaderBar) findViewById(R.id.header_bar);
        this.footerBar = (FooterBar) findViewById(R.id.footer_bar);

        // The four requests run in order on one worker thread because point_info needs the member
        // number from member_info.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiClient config = new ApiClient(RootActivityImpl.this, "app_config");
                final ApiClient settings = new ApiClient(RootActivityImpl.this, "app_settings");
                final UserInfo user = new UserInfo(new ApiClient(RootActivityImpl.this, "member_info").json);
                // If member_info got no 200 answer, its json is empty and optString gives "", so
                // the query ends in "member_number=".
                final ApiClient point = new ApiClient(RootActivityImpl.this, "point_info?member_number=" + user.getMemberNumber());
                // The fields are set and the fragment is committed only on the main thread, where
                // views and fragment transactions must be touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appConfig = new AppConfig(config.json);
                        appSettings = new AppSettings(settings.json);
                        forceEan13 = settings.json.optBoolean("force_ean13");
                        userInfo = user;
                        // Keeps the status even when it is not 200, with empty json behind it, so
                        // the point screen can see the failure.
                        pointInfo = new PointInfo(point.statusCode, point.json);
                        // reload() finds this screen by the tag "PointFragment", so the two must
                        // match.
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, new PointFragment(), "PointFragment").commit();
                    }
                });
            }
        }).start();
    }

    public void showProgress(boolean show) {
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showConnectionError(boolean show) {
        findViewById(R.id.connection_error).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setFooterVisible(boolean visible) {
        this.footerBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateDisplaySize() {
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public float getScreenWidth() {
        return this.screenWidth;
    }

    /** The screen width against the 720 px the card images are drawn for. */
    public float getScale() {
        // For example, a 1080 px wide screen gives 1080 / 720 = 1.5. It is 0 until
        // updateDisplaySize() has run.
        return this.screenWidth / 720f;
    }

    /** Records the screen now in the container as the one to return to after a login. */
    public void onFragmentResumed() {
        // The container must hold a BaseFragment or the cast throws. The target is null unless
        // that screen set its fragmentTag.
        this.loginReturnTarget = ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container)).fragmentTag;
    }

    /** Replaces the container's screen by the one action names; back returns to from. */
    @Override
    public void move(String from, String action, Bundle bundle) {
        Fragment fragment;
        switch (action) {
            case "move_web":
                fragment = new WebFragment();
                break;
            case "move_login_cart_plus":
                fragment = new LoginCartPlusFragment();
                break;
            case "move_settingtrans":
                fragment = new SettingTransFragment();
                break;
            // An unknown action leaves the current screen in place.
            default:
                return;
        }
        fragment.setArguments(bundle);
        // The back stack entry is named after from, and back pops to the replaced screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(from).commit();
    }

    public void reloadPointInfo() {
        // Uses the member number from the last member info that loaded.
        reload("point_info?member_number=" + this.userInfo.getMemberNumber());
    }

    public void reloadMemberInfo() {
        reload("member_info");
    }

    /**
     * Fetches path on a worker thread. On the main thread a 200 answer replaces the point or member
     * info, any other answer keeps it and shows the connection error, and the shown point screen
     * is refreshed, even while it waits on the back stack.
     */
    private void reload(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiClient answer = new ApiClient(RootActivityImpl.this, path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // statusCode is "" when no answer came, so that counts as a failure too.
                        boolean ok = answer.statusCode.equals("200");
                        // Only "member_info" replaces userInfo; any other path is taken as point
                        // info.
                        if (ok && path.equals("member_info")) {
                            userInfo = new UserInfo(answer.json);
                        } else if (ok) {
                            pointInfo = new PointInfo(answer.statusCode, answer.json);
                        }
                        // A success also hides an error shown by an earlier failure.
                        showConnectionError(!ok);
                        ((PointFragment) getSupportFragmentManager().findFragmentByTag("PointFragment")).refresh();
                    }
                });
            }
        }).start();
    }
}
