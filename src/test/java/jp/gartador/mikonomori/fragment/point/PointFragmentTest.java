/*
 * Each test writes JSON files into one temp folder served over HTTP, launches RootActivityImpl,
 * waits for the load, then reads PointFragment's fields or clicks its views. The folder and server
 * are created on the first @Before and shared by every test; writeData restores the default files
 * before each test, which then changes only what it needs through write, settings and member.
 * Main-looper work is run by hand with idle(), because the app posts its results from worker
 * threads.
 */
package jp.gartador.mikonomori.fragment.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.gartador.mikonomori.R;
import jp.gartador.mikonomori.RootActivityImpl;
import jp.gartador.mikonomori.common.view.FooterBar;
import jp.gartador.mikonomori.fragment.login.LoginCartPlusFragment;
import jp.gartador.mikonomori.fragment.setting.SettingTransFragment;
import stubs.ApiServer;

/** Each test starts RootActivityImpl against the API stand-in, answering from its own folder. */
@RunWith(RobolectricTestRunner.class)
public class PointFragmentTest {
    static Path dir;
    static HttpServer server;
    RootActivityImpl activity;
    PointFragment fragment;

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Starts the stand-in on the port that the app's api_base_url names. */
    public static HttpServer startApi(Path dir) throws Exception {
        // The port is parsed out of the app's own base URL so that ApiClient requests land on this
        // server.
        return ApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort(), dir);
    }

    /** Starts the app as the launcher does and waits until the point screen is built or fails. */
    public static RootActivityImpl launch() throws Exception {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // Hidden progress means the load finished; a shown connection error covers a load that
        // failed while progress stays up.
        waitUntil(() -> !shown(activity, R.id.progress) || shown(activity, R.id.connection_error));
        return activity;
    }

    static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // the runOnUiThread posts from worker threads get run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean shown(RootActivityImpl activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Before
    public void writeData() throws Exception {
        // True only before the first test; the point_info subfolder holds one file per member
        // number.
        if (server == null) {
            dir = Files.createTempDirectory("api");
            Files.createDirectory(dir.resolve("point_info"));
            server = startApi(dir);
        }
        write("app_config", "{'barcode_type': '0', 'owner_card_url': 'http://localhost/owner', 'point_use_url': 'http://localhost/use', "
                + "'point_about_url': 'http://localhost/about', 'lsc_url': 'http://localhost/lsc', 'maintenance_url': 'http://localhost/mainte'}");
        settings("3", "", false);
        member("123", "2", "100");
    }

    static void write(String name, String json) throws Exception {
        // Every single quote becomes a double quote, turning the readable literals into JSON, so
        // values written here must not contain a single quote.
        Files.write(dir.resolve(name + ".json"), Collections.singletonList(json.replace('\'', '"')));
    }

    static void settings(String pointSystem, String prefix, boolean forceEan13) throws Exception {
        // forceEan13 is written unquoted, giving a JSON boolean for optBoolean to read.
        write("app_settings", "{'point_system': '" + pointSystem + "', 'barcode_prefix': '" + prefix + "', 'force_ean13': " + forceEan13 + "}");
    }

    static void member(String number, String rank, String point) throws Exception {
        write("member_info", "{'member_number': '" + number + "'}");
        // The point file is named after the member number, which
        // unansweredPointInfoShowsConnectionError relies on by changing only member_info.
        write("point_info/" + number, "{'rank': '" + rank + "', 'point': '" + point + "', 'point_unit': 'pt'}");
    }

    void start() throws Exception {
        activity = launch();
        // The tag matches the one RootActivityImpl commits the first screen under.
        fragment = (PointFragment) activity.getSupportFragmentManager().findFragmentByTag("PointFragment");
    }

    /** The drawable the shown card image was scaled from. */
    int card() {
        Bitmap shown = ((BitmapDrawable) fragment.cardImage.getDrawable()).getBitmap();
        // Two steps back: the shown bitmap was scaled from another bitmap, whose shadow records
        // the drawable resource it was decoded from.
        return shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromResId();
    }

    void assertRows(int owner, int use, int maintenance) {
        assertEquals(owner, fragment.ownerFrame.getVisibility());
        assertEquals(use, fragment.useFrame.getVisibility());
        assertEquals(maintenance, fragment.maintenanceFrame.getVisibility());
    }

    void assertPoint(String text, int color) {
        // Count and unit label must share one color, and the unit is the "pt" that member writes.
        assertEquals(text, fragment.pointCount.getText().toString());
        assertEquals(color, fragment.pointCount.getCurrentTextColor());
        assertEquals("pt", fragment.pointLabel.getText().toString());
        assertEquals(color, fragment.pointLabel.getCurrentTextColor());
    }

    ViewGroup row(int index) {
        // Rows of pointContainer by position; the barcode is in row 2 and the web buttons in rows
        // 5 and 7.
        return (ViewGroup) fragment.pointContainer.getChildAt(index);
    }

    /** Clicks view; returns the screen then shown in the container. */
    Object click(View view) {
        view.performClick();
        // Idling runs the fragment transaction the click committed, so the container lookup sees
        // the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pull() throws Exception {
        // The swipe listener has no getter, so reflection reads the private mListener field to
        // fire a refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        fragment.refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.refreshLayout)).onRefresh();
        // Two seconds of looper time let delayed posts run; waitUntil then covers the reload's
        // worker thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> !fragment.refreshing);
        assertFalse(fragment.refreshLayout.isRefreshing());
    }

    @Test
    public void startBuildsThePointScreen() throws Exception {
        start();
        assertFalse(shown(activity, R.id.progress));
        assertFalse(shown(activity, R.id.connection_error));
        assertSame(fragment.getView(), ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0));
        assertEquals(8, fragment.pointContainer.getChildCount());
    }

    @Test
    public void leavingBeforeTheBuildRunsDoesNotCrash() throws Exception {
        // setup() runs create through resume, so the load thread starts at once.
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("PointFragment") != null);
        // Leaves and destroys the activity right after the point screen appears; the sleep and
        // idle let any late worker posts run, and the test passes if nothing throws.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pointCardFollowsRank() throws Exception {
        // Rank 3 with 99999 points expects the gold card at 320x201 and white text; rank 16 with
        // 100000 expects an empty count in black and the other rows shown.
        member("124", "3", "99999");
        start();
        assertEquals(R.drawable.point_card_jpoint_gold, card());
        assertEquals(320, fragment.cardImage.getLayoutParams().width);
        assertEquals(201, fragment.cardImage.getLayoutParams().height);
        assertPoint("99999", Color.WHITE);
        assertRows(View.GONE, View.VISIBLE, View.GONE);

        member("125", "16", "100000");
        start();
        assertEquals(R.drawable.point_card_cozy_fu_diamond, card());
        assertPoint("", Color.BLACK);
        assertRows(View.VISIBLE, View.GONE, View.VISIBLE);

        member("126", "22", "5");
        start();
        assertEquals(R.drawable.point_card_jpoint_regular, card());
    }

    @Test
    public void membersCardHasNoPointTextOrButtons() throws Exception {
        // Point system "2" gives the members card: no count view and four rows instead of the
        // default eight.
        settings("2", "", false);
        member("127", "3", "100");
        start();
        assertEquals(R.drawable.members_card_maintenance, card());
        assertNull(fragment.pointCount);
        assertEquals(4, fragment.pointContainer.getChildCount());
    }

    @Test
    public void unansweredPointInfoShowsConnectionError() throws Exception {
        // Member 999 has no point_info file, so the point answer fails and no rows are built.
        write("member_info", "{'member_number': '999'}");
        start();
        assertTrue(shown(activity, R.id.connection_error));
        assertNull(fragment.pointContainer);
    }

    Result barcode() throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) row(2).getChildAt(0)).getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // RETURN_CODABAR_START_END keeps the A start and stop characters in the decoded text.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Collections.singletonMap(DecodeHintType.RETURN_CODABAR_START_END, true));
    }

    void assertBarcode(BarcodeFormat format, String text) throws Exception {
        start();
        Result result = barcode();
        assertEquals(format, result.getBarcodeFormat());
        assertEquals(text, result.getText());
    }

    @Test
    public void barcodeIsPrefixAndMemberInTheConfiguredFormat() throws Exception {
        // Type 2 with member 123 reads back as Codabar A123A; type 1 joins prefix "12 34" without
        // its space to 5678 as Code 128; forced type 3 gives EAN-13 4501 23456789 plus check digit
        // 6.
        write("app_config", "{'barcode_type': '2'}");
        assertBarcode(BarcodeFormat.CODABAR, "A123A");

        write("app_config", "{'barcode_type': '1'}");
        settings("3", "12 34", false);
        member("5678", "2", "1");
        assertBarcode(BarcodeFormat.CODE_128, "12345678");

        write("app_config", "{'barcode_type': '3'}");
        settings("3", "45 01", true);
        member("23456789", "2", "1");
        assertBarcode(BarcodeFormat.EAN_13, "4501234567896");
    }

    @Test
    public void barcodeTapShowsCartPlusDialog() throws Exception {
        start();
        click(row(2));
        // The dialog is found under the tag "Tag" that the point screen shows it with.
        Dialog dialog = ((CartPlusDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cart_plus_system), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void webButtonsOpenTheirUrls() throws Exception {
        start();
        // Buttons and URL paths pair by index, e.g. row 5's second child opens /about; back()
        // returns before the next click.
        View[] buttons = {fragment.ownerImage, row(5).getChildAt(0), row(5).getChildAt(1), row(7).getChildAt(0), row(7).getChildAt(1)};
        String[] urls = {"owner", "use", "about", "lsc", "mainte"};
        for (int i = 0; i < buttons.length; i++) {
            WebView web = (WebView) ((android.support.v4.app.Fragment) click(buttons[i])).getView();
            assertEquals("http://localhost/" + urls[i], shadowOf(web).getLastLoadedUrl());
            back();
        }
    }

    @Test
    public void ownerWithoutCardUrlMovesToLogin() throws Exception {
        // An empty owner_card_url sends the owner button to the login screen and stores
        // PointFragment as the return target.
        write("app_config", "{'barcode_type': '0', 'owner_card_url': ''}");
        start();
        assertTrue(click(fragment.ownerImage) instanceof LoginCartPlusFragment);
        assertEquals("PointFragment", activity.getSharedPreferences("app_preferences", 0).getString("login_return_target", null));
    }

    @Test
    public void changeMovesToSettingTransAndBackReturns() throws Exception {
        start();
        View pointView = fragment.getView();
        // Set before leaving, so on return the header label must come from it: type 1 reads Back.
        fragment.headerLeftButton = 1;
        assertTrue(click(fragment.changeButton) instanceof SettingTransFragment);
        back();
        assertSame(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.container));
        // The same view object must come back attached, so returning reuses the view instead of
        // building a new one.
        assertSame(pointView, fragment.getView());
        assertTrue(pointView.isAttachedToWindow());
        assertEquals("Back", ((TextView) activity.headerBar.getChildAt(0)).getText().toString());
    }

    @Test
    public void headerAndFooterMarkThePointScreen() throws Exception {
        start();
        View left = activity.headerBar.getChildAt(0), right = activity.headerBar.getChildAt(1);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertFalse(left.isEnabled());
        assertEquals("Info", ((TextView) right).getText().toString());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertTrue(right.isEnabled());
        FooterBar footer = activity.footerBar;
        assertEquals(View.VISIBLE, footer.getVisibility());
        for (int i = 0; i < footer.getChildCount(); i++) {
            assertEquals(i == 2, footer.getChildAt(i).isSelected());
        }
    }

    @Test
    public void pullReloadsPointInfoAndRebinds() throws Exception {
        start();
        // Changes member 123's data after launch, so only a reload can bring the rank 17 card and
        // 250 points.
        member("123", "17", "250");
        pull();
        assertEquals(R.drawable.point_card_interdeco_diamond, card());
        assertPoint("250", Color.BLACK);
        assertRows(View.VISIBLE, View.GONE, View.VISIBLE);
    }

    @Test
    public void pullWithMembersSystemReloadsMemberInfo() throws Exception {
        // With the members system a pull fetches member_info again, so the new number 456 reaches
        // activity.userInfo.
        settings("2", "", false);
        start();
        write("member_info", "{'member_number': '456'}");
        pull();
        assertEquals("456", activity.userInfo.getMemberNumber());
    }

    @Test
    public void failedReloadKeepsScreenAndShowsError() throws Exception {
        member("128", "2", "300");
        start();
        // Deleting the point file makes the reload fail; the old 300 points must stay next to the
        // error.
        Files.delete(dir.resolve("point_info/128.json"));
        pull();
        assertTrue(shown(activity, R.id.connection_error));
        assertPoint("300", Color.WHITE);
    }
}
