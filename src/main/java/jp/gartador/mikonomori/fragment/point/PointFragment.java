/*
 * Builds a member's point card screen. It shows a card image chosen from the member's rank and a
 * barcode of the member number. When the point system is "3", it also shows the point count, the
 * point unit and a set of link buttons. onCreateView inflates the layout once and starts a worker
 * thread (run), which after a short delay posts buildLayout to the main thread. The view is cached
 * and reused until onDestroy clears it. Pull-to-refresh sets the shared refreshing flag and asks
 * the activity to reload data; refresh() then updates the card, the texts and button visibility in
 * place and clears the flag.
 */
package jp.gartador.mikonomori.fragment.point;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.mikonomori.R;
import jp.gartador.mikonomori.RootActivityImpl;
import jp.gartador.mikonomori.common.fragment.BaseFragment;
import jp.gartador.mikonomori.common.method.BitmapUtil;
import jp.gartador.mikonomori.network.api.ApiClient;
import jp.gartador.mikonomori.preference.AppPreferences;

public class PointFragment extends BaseFragment implements Runnable, ApiClient.Listener {
    public boolean loaded = false;
    /**
     * Set by the pull-to-refresh handler and cleared at the end of refresh(). While true, further
     * pulls do not trigger another reload, and the delayed build posted by run() is skipped.
     */
    public boolean refreshing = false;
    CartPlusDialog cartPlusDialog;

    String cardType;
    RootActivityImpl rootActivity;
    Resources resources;
    /**
     * Root view inflated once in onCreateView and handed back on later onCreateView calls.
     * onDestroy sets it to null, which also stops a pending build in run().
     */
    RelativeLayout cachedView;
    SwipeRefreshLayout refreshLayout;

    /**
     * The owner and use frames are shown or hidden as opposites based on cardStyle. The
     * maintenance frame holds two buttons and shares the owner frame's visibility rule.
     */
    FrameLayout maintenanceFrame,ownerFrame, useFrame;

    /**
     * actionButton is reassigned for each button built in buildLayout, so after the build it
     * refers to the last one. Each click listener was attached to its own instance when that
     * instance was created.
     */
    ImageView ownerImage, actionButton, changeButton, cardImage;

    TextView pointCount, pointLabel;

    /**
     * Drawable id of the card image, written by setCardFromRank or setCardFromMembers. It is read
     * right after by the bitmap decode in buildLayout and refresh().
     */
    int cardResId;

    String	barcodeType;// バーコード種別

    LinearLayout pointContainer;
    FrameLayout cardFrame;
    /**
     * Set together with cardResId by the card chooser. "A" shows the use buttons and hides the
     * owner and maintenance buttons; "B" does the reverse.
     */
    String cardStyle = "A";

    /**
     * ApiClient.Listener callback, left empty here; the screen never reacts to a loaded bitmap.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, String tag) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag is the source name handed to router.move and rootActivity.move by the click
        // handlers in buildLayout.
        this.fragmentTag = "PointFragment";

        this.rootActivity = (RootActivityImpl) this.getActivity();
        this.resources = this.getActivity().getResources();
        // The progress indicator turned on here is turned off only by the delayed build in run()
        // after a "200" status.
        this.rootActivity.showProgress(true);

        // Read once from the static app config. buildLayout maps it to a barcode format.
        barcodeType = RootActivityImpl.appConfig.getBarcodeType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 生成済みのビューがあれば親から外して再利用する
        if (this.cachedView != null) {
            // Android forbids adding a view that already has a parent, so the cached view is
            // detached before it is returned again.
            ViewGroup p = (ViewGroup) this.cachedView.getParent();
            if (p != null) {
                p.removeView(this.cachedView);
            }
            return this.cachedView;
        }

        // Reached only on the first call, or after onDestroy has cleared the cache.
        this.cachedView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_details_cart_plus, null);
        this.cachedView.setBackgroundColor(Color.parseColor("#f2f0eb"));

        // The worker thread executes this fragment's run(). It waits and then posts buildLayout to
        // the main thread, so the view is returned here still empty.
        Thread thread = new Thread(this);
        thread.start();

        return this.cachedView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.rootActivity != null) {

            rootActivity.onFragmentResumed();

            // Marks this screen as the activity's current screen; 2 is the value this fragment
            // uses.
            this.rootActivity.currentScreen = 2;

            if (this.rootActivity.headerBar != null) {
                // headerLeftButton and headerRightButton come from BaseFragment. A value of 0 or
                // more selects that button type for the given side (0 left, 1 right). A negative
                // value falls back to left type 0 or right type 2.
                if (headerLeftButton >= 0) {
                    this.rootActivity.headerBar.setButtonType(headerLeftButton, 0);
                    this.rootActivity.headerBar.setButtonState(headerLeftButton, 0);
                } else {
                    this.rootActivity.headerBar.setLeftButtonType(0);
                    this.rootActivity.headerBar.setLeftButtonState(0);
                }

                if (headerRightButton >= 0) {
                    this.rootActivity.headerBar.setButtonType(headerRightButton, 1);
                    this.rootActivity.headerBar.setButtonState(headerRightButton, 1);
                } else {
                    this.rootActivity.headerBar.setRightButtonType(2);
                    this.rootActivity.headerBar.setRightButtonState(2);
                }
            }

            if (this.rootActivity.footerBar != null) {
                this.rootActivity.footerBar.update();
                rootActivity.setFooterVisible(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.cachedView != null) {
            // Dropping the cached root means the next onCreateView inflates and builds a fresh
            // layout. It also makes a build still pending from run() skip, because that build
            // checks cachedView for null.
            this.cachedView.removeAllViews();
            this.cachedView = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on a worker thread started from onCreateView. After 400 ms it posts to the main looper,
     * because views may only be built on the main thread. If the point info status is "200", the
     * layout is built unless a pull-to-refresh is in progress or the screen was destroyed meanwhile.
     * Any other status shows a connection error while the header bar exists. An
     * InterruptedException from the sleep skips the whole post, so the progress indicator stays on.
     */
    @Override
    public void run() {
        try {

            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootActivity.pointInfo.statusCode.equals("200")) {
                        if (refreshing == false && cachedView != null) {
                            buildLayout();
                            rootActivity.showProgress(false);
                        }
                    } else {
                        if (rootActivity != null) {
                            if (rootActivity.headerBar != null) {
                                rootActivity.showConnectionError(true);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private Bitmap encodeBarcode(String barcodeValue, BarcodeFormat barcodeFormat, int desiredWidth, int desiredHeight) throws WriterException {
        // A null return here and the null return on IllegalArgumentException both make buildLayout
        // retry with CODE_128.
        if (barcodeValue == null) return null;    // バーコード値が未指定

        // Latin-1 の範囲外の文字を含む場合は文字コードを指定する
        String encoding = chooseCharset(barcodeValue);
        // hints stays null for text made only of characters up to 0xFF, so the writer uses its
        // default character set.
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        // バーコード出力処理
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            // MultiFormatWriter throws IllegalArgumentException for content the chosen format
            // rejects, for example EAN-13 content of an unusable length. This method turns that
            // into null instead of a crash.
            result = writer.encode(barcodeValue, barcodeFormat, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // w and h come from the encoded matrix rather than from the requested size. The pixel
        // array always matches the bits actually produced.
        int w = result.getWidth(), h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // The pixels are laid out row by row, so cell (x, y) goes to index y * w + x. With w =
            // 1450, cell (3, 2) goes to index 2903.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 holds the full black or white colour ints written into the pixel array above.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, and null otherwise, including for an
     * empty string. For example, "AB12" gives null, while text containing a kana character gives
     * "UTF-8".
     */
    private static String chooseCharset(CharSequence text) {
        String encoding = null;
        for( int i = 0; i < text.length(); i++) {
            // 0xFF を超える文字があれば UTF-8 を指定する
            if( text.charAt(i) > 0xFF ) {
                encoding = "UTF-8";//
                break;
            }
            // それ以外の文字だけなら null のままで良い
        }
        return encoding;
    }


    private void buildLayout() {
        // The display size is refreshed first because every size and margin below is a fraction of
        // getScreenWidth().
        this.rootActivity.updateDisplaySize();

        refreshLayout = (SwipeRefreshLayout) this.cachedView.findViewById(R.id.refresh_point_cart);

        // All generated views go into the point_frame container in the scroll view, in the order
        // they are added. That order is their order on screen.
        pointContainer = (LinearLayout) refreshLayout.findViewById(R.id.scrollView1).findViewById(R.id.point_frame);

        //POINT CARD IMAGE FRAME
        cardFrame = new FrameLayout(getActivity());
        cardFrame.setBackgroundColor(Color.parseColor("#ffffff"));

        // The rank string picks the card image and cardStyle. Point system "3" uses the rank table
        // and "2" uses the members table. Any other point system calls neither, so cardResId and
        // cardStyle keep their current values.
        this.cardType = rootActivity.pointInfo.getRank();

        if (rootActivity.appSettings.getPointSystem().equals("3")) {
            setCardFromRank(cardType);
        }else if (rootActivity.appSettings.getPointSystem().equals("2")) {
            setCardFromMembers(cardType);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled = false decodes at the resource's raw pixel size without density scaling, so
        // only getScale() decides the final size.
        options.inScaled = false;
        Bitmap cardBmp = BitmapFactory.decodeResource(resources, cardResId, options);
        if (this.rootActivity.getScale() != 1.0f) {
            // The card is scaled in both directions by the activity's scale. For example, with
            // scale 1.5 a 600 × 380 bitmap becomes 900 × 570. The ImageView's layout size is then
            // taken from the scaled bitmap.
            cardBmp = BitmapUtil.resize(cardBmp, this.rootActivity.getScale() * cardBmp.getWidth(), this.rootActivity.getScale() * cardBmp.getHeight());
        }

        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(cardBmp);

        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(cardBmp.getWidth(), cardBmp.getHeight());
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        cardImage.setLayoutParams(imageLayoutParams);
        cardFrame.addView(cardImage);
        pointContainer.addView(cardFrame);

        if (rootActivity.appSettings.getPointSystem().equals("3")) {

            //#500,000
            pointCount = new TextView(getActivity());
            pointCount.bringToFront();
            pointCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            pointCount.setTextSize((int) (55 * rootActivity.getScale()));
            pointCount.setMaxLines(1);

            // A point string longer than five characters is shown as blank. For example, "99999"
            // is shown, but "123456" becomes "". refresh() applies the same rule.
            if (rootActivity.pointInfo.getPoint().length() > 5) {
                pointCount.setText("");
            } else {
                pointCount.setText(rootActivity.pointInfo.getPoint());
            }

            Typeface fontDIN = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            pointCount.setTypeface(fontDIN);
            pointCount.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // Cards for ranks "7", "8", "16" and "17" get black text; every other rank gets white
            // text. refresh() repeats this choice for both texts.
            if (cardType.equals("7") || cardType.equals("8") || cardType.equals("16") || cardType.equals("17")) {
                pointCount.setTextColor(Color.rgb(0, 0, 0));
            } else {
                pointCount.setTextColor(Color.rgb(255, 255, 255));
            }
            pointCount.setBackground(null);

            // The count box is 0.55 × 0.15 of the screen width, anchored top-right over the card.
            // On a 1080-wide screen it is 594 × 162, with top margin 378 (0.35) and right margin
            // 151 (0.14). Only a width of exactly 1440 uses 0.36, giving a top margin of 518.
            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.55), (int) (rootActivity.getScreenWidth() * 0.15));
            textLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            if (rootActivity.getScreenWidth() == 1440) {
                textLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.36);
            } else {
                textLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.35);
            }
            textLayoutParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.14);
            pointCount.setLayoutParams(textLayoutParams);
            cardFrame.addView(pointCount);

            //Pt
            pointLabel = new TextView(getActivity());
            pointLabel.bringToFront();
            pointLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            pointLabel.setText(rootActivity.pointInfo.getPointUnit());
            pointLabel.setMaxLines(1);
            pointLabel.setTextSize((int) (14 * rootActivity.getScale()));
            pointLabel.setTypeface(Typeface.SANS_SERIF);
            if (cardType.equals("7") || cardType.equals("8") || cardType.equals("16") || cardType.equals("17")) {
                pointLabel.setTextColor(Color.rgb(0, 0, 0));
            } else {
                pointLabel.setTextColor(Color.rgb(255, 255, 255));
            }
            pointLabel.setBackground(null);

            FrameLayout.LayoutParams ptLayoutParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.55), (int) (rootActivity.getScreenWidth() * 0.15));
            ptLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // The unit label uses the same box size but sits lower and further right. On a
            // 1080-wide screen the top margin is 550 and the right margin 86.
            ptLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.51);
            ptLayoutParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.08);
            pointLabel.setLayoutParams(ptLayoutParams);
            cardFrame.addView(pointLabel);
        }

        FrameLayout barcodeTopBorderLayout = new FrameLayout(getActivity());
        // A one-pixel-high, full-width grey line separates the card from the barcode band. A
        // matching line follows the band.
        FrameLayout.LayoutParams barcodeTopBorderLayoutParams = new FrameLayout.LayoutParams((int) rootActivity.getScreenWidth(), 1);
        barcodeTopBorderLayout.setBackgroundColor(Color.parseColor("#c8c7cc"));
        barcodeTopBorderLayout.setLayoutParams(barcodeTopBorderLayoutParams);
        pointContainer.addView(barcodeTopBorderLayout);

        FrameLayout barcodeLayout = new FrameLayout(getActivity());
        // The white barcode band is a quarter of the screen width high; the barcode image inside
        // it is 0.15 of the width high and centred.
        FrameLayout.LayoutParams barcodeLayoutParams = new FrameLayout.LayoutParams((int) rootActivity.getScreenWidth(), (int) (rootActivity.getScreenWidth() * 0.25));
        barcodeLayout.setLayoutParams(barcodeLayoutParams);
        barcodeLayout.setBackgroundColor(Color.WHITE);

        // Spaces are removed from the configured prefix before the member number is appended. For
        // example, prefix "12 34" and member number "5678" give "12345678".
        String barcodeValue = rootActivity.appSettings.getBarcodePrefix().replaceAll(" ", "") + rootActivity.userInfo.getMemberNumber();

        //バーコード
        ImageView barcode = new ImageView(getActivity());

        try {
            // バーコード作成
            Bitmap bitmap;
            BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
            // forceEan13 overrides the configured barcodeType. Without it, "0" to "3" pick
            // CODE_128, EAN_13, CODABAR or CODE_39. Any other value keeps the CODE_128 default.
            if (!rootActivity.forceEan13) {
                switch (barcodeType) {
                    case "0":
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        barcodeFormat = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        barcodeFormat = BarcodeFormat.CODABAR;
                        // Only CODABAR pads the value, so that it starts and ends with one of A to
                        // D.
                        barcodeValue = padBarcode(barcodeValue);
                        break;
                    case "3":
                        barcodeFormat = BarcodeFormat.CODE_39;
                        break;
                }
            } else {
                barcodeFormat = BarcodeFormat.EAN_13;
            }
            // The barcode is drawn at 1450 × 250 and then fitted to the ImageView's layout size.
            bitmap = encodeBarcode(barcodeValue, barcodeFormat, 145 * 10, 25 * 10);
            // A null result means the chosen format rejected the value. It is redrawn as CODE_128,
            // which accepts the wider range of characters.
            if (bitmap == null) {//CODE128バーコード作成
                bitmap = encodeBarcode(barcodeValue, BarcodeFormat.CODE_128, 145 * 10, 25 * 10);
            }
            // If a WriterException is thrown, this line is skipped and the barcode ImageView stays
            // empty, but the rest of the layout is still built.
            barcode.setImageBitmap(bitmap);
        } catch (WriterException e) {

        }
        FrameLayout.LayoutParams imageLayoutParams1 = new FrameLayout.LayoutParams((int) rootActivity.getScreenWidth(), (int) (rootActivity.getScreenWidth() * 0.15));
        imageLayoutParams1.gravity = Gravity.CENTER;
        barcode.setLayoutParams(imageLayoutParams1);
        barcodeLayout.addView(barcode);

        // The click listener is on the whole band, not only on the barcode image. It opens
        // CartPlusDialog with TYPE set to "CART_PLUS_SYSTEM".
        barcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.
                        beginTransaction();

                cartPlusDialog = CartPlusDialog.newInstance();

                Bundle bundle = new Bundle();
                bundle.putString("TYPE", "CART_PLUS_SYSTEM");
                cartPlusDialog.setArguments(bundle);

                cartPlusDialog.show(fragmentTransaction, "Tag");
            }
        });

        pointContainer.addView(barcodeLayout);

        FrameLayout barcodeBottomBorderLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams barcodeBottomBorderLayoutParams = new FrameLayout.LayoutParams((int) rootActivity.getScreenWidth(), 1);
        barcodeBottomBorderLayout.setBackgroundColor(Color.parseColor("#c8c7cc"));
        barcodeBottomBorderLayout.setLayoutParams(barcodeBottomBorderLayoutParams);
        pointContainer.addView(barcodeBottomBorderLayout);

        // Everything from here to the end of the if block exists only for point system "3".
        // refresh() expects these frames to have been built when that system is active.
        if (rootActivity.appSettings.getPointSystem().equals("3")) {
            // オーナーズカード
            ownerFrame = new FrameLayout(getActivity());

            Bitmap ownerBtnBmp = BitmapFactory.decodeResource(resources, R.drawable.point_btn_owner, options);
            if (rootActivity.getScale() != 1.0f) {
                ownerBtnBmp = BitmapUtil.resize(ownerBtnBmp, rootActivity.getScale() * ownerBtnBmp.getWidth(), rootActivity.getScale() * ownerBtnBmp.getHeight());
            }

            ownerImage = new ImageView(getActivity());
            ownerImage.setImageBitmap(ownerBtnBmp);

            FrameLayout.LayoutParams imageLayoutParams3 = new FrameLayout.LayoutParams(ownerBtnBmp.getWidth(), ownerBtnBmp.getHeight());
            imageLayoutParams3.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            imageLayoutParams3.topMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            imageLayoutParams3.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.04);

            ownerImage.setLayoutParams(imageLayoutParams3);
            ownerFrame.addView(ownerImage);
            pointContainer.addView(ownerFrame);

            // With a non-empty owner card URL, the owner button opens that URL in the web screen.
            // Otherwise it stores the activity's loginReturnTarget in preferences and then moves
            // to the login screen, so the login flow knows where to return.
            if (rootActivity.appConfig.ownerCardUrl != null && !rootActivity.appConfig.ownerCardUrl.equals("")) {
                ownerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", rootActivity.appConfig.ownerCardUrl);
                        router.move(fragmentTag, "move_web", bundle);
                    }
                });
            } else {
                ownerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppPreferences.getInstance(getContext()).setLoginReturnTarget(rootActivity.loginReturnTarget);
                        rootActivity.move(fragmentTag, "move_login_cart_plus", null);
                    }
                });
            }


            // 利用ボタン
            useFrame = new FrameLayout(getActivity());

            // Each button below follows the same steps as the card. It is decoded unscaled,
            // resized by getScale() when the scale is not 1, and its ImageView is sized to the
            // resulting bitmap.
            Bitmap actionButton1Bmp = BitmapFactory.decodeResource(resources, R.drawable.point_btn_use, options);
            if (rootActivity.getScale() != 1.0f) {
                actionButton1Bmp = BitmapUtil.resize(actionButton1Bmp, rootActivity.getScale() * actionButton1Bmp.getWidth(), rootActivity.getScale() * actionButton1Bmp.getHeight());
            }

            actionButton = new ImageView(getActivity());
            actionButton.setImageBitmap(actionButton1Bmp);

            FrameLayout.LayoutParams imageLayoutParams4 = new FrameLayout.LayoutParams(actionButton1Bmp.getWidth(), actionButton1Bmp.getHeight());
            imageLayoutParams4.gravity = Gravity.TOP | Gravity.LEFT;
            imageLayoutParams4.topMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            // The use and about buttons share useFrame: one is anchored top-left and the other
            // top-right, each inset 0.045 of the screen width. With 1080 that inset is 48.
            imageLayoutParams4.leftMargin = (int) (rootActivity.getScreenWidth() * 0.045);
            imageLayoutParams4.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            actionButton.setLayoutParams(imageLayoutParams4);
            useFrame.addView(actionButton);
            pointContainer.addView(useFrame);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", rootActivity.appConfig.pointUseUrl);
                    router.move(fragmentTag, "move_web", bundle);
                }
            });

            // 詳細ボタン
            Bitmap actionButton2Bmp = BitmapFactory.decodeResource(resources, R.drawable.point_btn_about_j, options);
            if (rootActivity.getScale() != 1.0f) {
                actionButton2Bmp = BitmapUtil.resize(actionButton2Bmp, rootActivity.getScale() * actionButton2Bmp.getWidth(), rootActivity.getScale() * actionButton2Bmp.getHeight());
            }

            actionButton = new ImageView(getActivity());
            actionButton.setImageBitmap(actionButton2Bmp);

            FrameLayout.LayoutParams imageLayoutParams5 = new FrameLayout.LayoutParams(actionButton2Bmp.getWidth(), actionButton2Bmp.getHeight());
            imageLayoutParams5.gravity = Gravity.TOP | Gravity.RIGHT;
            imageLayoutParams5.topMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            imageLayoutParams5.rightMargin = (int) (rootActivity.getScreenWidth() * 0.045);
            imageLayoutParams5.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            actionButton.setLayoutParams(imageLayoutParams5);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", rootActivity.appConfig.pointAboutUrl);
                    router.move(fragmentTag, "move_web", bundle);
                }
            });

            useFrame.addView(actionButton);

            // cardStyle was set by setCardFromRank earlier in this method, so the visibility
            // matches the rank shown on the card.
            if (cardStyle.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                useFrame.setVisibility(View.VISIBLE);
            } else {
                ownerFrame.setVisibility(View.VISIBLE);
                useFrame.setVisibility(View.GONE);
            }

            // CHANGE
            FrameLayout changeFrame = new FrameLayout(getActivity());

            Bitmap actionButton3Bmp = BitmapFactory.decodeResource(resources, R.drawable.point_btn_before_change, options);
            if (rootActivity.getScale() != 1.0f) {
                actionButton3Bmp = BitmapUtil.resize(actionButton3Bmp, rootActivity.getScale() * actionButton3Bmp.getWidth(), rootActivity.getScale() * actionButton3Bmp.getHeight());
            }

            changeButton = new ImageView(getActivity());
            changeButton.setImageBitmap(actionButton3Bmp);

            FrameLayout.LayoutParams imageLayoutParams7 = new FrameLayout.LayoutParams(actionButton3Bmp.getWidth(), actionButton3Bmp.getHeight());
            imageLayoutParams7.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            changeButton.setLayoutParams(imageLayoutParams7);
            changeFrame.addView(changeButton);
            pointContainer.addView(changeFrame);

            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootActivity.move(fragmentTag, "move_settingtrans", null);
                }
            });

            // LSC
            maintenanceFrame = new FrameLayout(getActivity());

            Bitmap actionButton4Bmp = BitmapFactory.decodeResource(resources, R.drawable.point_btn_lsc, options);
            if (rootActivity.getScale() != 1.0f) {
                actionButton4Bmp = BitmapUtil.resize(actionButton4Bmp, rootActivity.getScale() * actionButton4Bmp.getWidth(), rootActivity.getScale() * actionButton4Bmp.getHeight());
            }

            actionButton = new ImageView(getActivity());
            actionButton.setImageBitmap(actionButton4Bmp);

            FrameLayout.LayoutParams imageLayoutParams8 = new FrameLayout.LayoutParams(actionButton4Bmp.getWidth(), actionButton4Bmp.getHeight());
            imageLayoutParams8.gravity = Gravity.TOP | Gravity.LEFT;
            imageLayoutParams8.topMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            imageLayoutParams8.leftMargin = (int) (rootActivity.getScreenWidth() * 0.045);
            // The larger bottom margin, 0.20 of the screen width (216 on a 1080-wide screen),
            // leaves space below the last row of buttons.
            imageLayoutParams8.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.20);
            actionButton.setLayoutParams(imageLayoutParams8);
            maintenanceFrame.addView(actionButton);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", rootActivity.appConfig.lscUrl);
                    router.move(fragmentTag, "move_web", bundle);
                }
            });

            // メンテナンス
            Bitmap actionButton5Bmp = BitmapFactory.decodeResource(resources, R.drawable.point_btn_after_mainte, options);
            if (rootActivity.getScale() != 1.0f) {
                actionButton5Bmp = BitmapUtil.resize(actionButton5Bmp, rootActivity.getScale() * actionButton5Bmp.getWidth(), rootActivity.getScale() * actionButton5Bmp.getHeight());
            }

            actionButton = new ImageView(getActivity());
            actionButton.setImageBitmap(actionButton5Bmp);

            FrameLayout.LayoutParams imageLayoutParams9 = new FrameLayout.LayoutParams(actionButton5Bmp.getWidth(), actionButton5Bmp.getHeight());
            imageLayoutParams9.gravity = Gravity.TOP | Gravity.RIGHT;
            imageLayoutParams9.topMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            imageLayoutParams9.rightMargin = (int) (rootActivity.getScreenWidth() * 0.045);
            imageLayoutParams9.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.20);
            actionButton.setLayoutParams(imageLayoutParams9);
            maintenanceFrame.addView(actionButton);
            pointContainer.addView(maintenanceFrame);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", rootActivity.appConfig.maintenanceUrl);
                    router.move(fragmentTag, "move_web", bundle);
                }
            });

            // The maintenance row follows the same rule as the owner frame: hidden for style "A"
            // and visible for style "B".
            if (cardStyle.equalsIgnoreCase("A")) {
                maintenanceFrame.setVisibility(View.GONE);
            } else {
                maintenanceFrame.setVisibility(View.VISIBLE);
            }
        }

        // Clears any refresh spinner still showing when the layout is built.
        refreshLayout.setRefreshing(false);

        // 下に引っ張ったときのイベントハンドラを登録
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The reload starts 2 seconds after the pull. The refreshing check inside
                        // the delayed task means that repeated pulls before refresh() runs start
                        // only one reload.
                        refreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (refreshing == false) {
                                    refreshing = true;
                                    // Point system "3" reloads point info; every other point
                                    // system reloads member info.
                                    if (rootActivity.appSettings.getPointSystem().equals("3")) {
                                        rootActivity.reloadPointInfo();
                                    } else {
                                        rootActivity.reloadMemberInfo();
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
        );
    }

    private void setCardFromRank(String rank) {
        // Ranks "2", "3" and any unlisted value, including the default regular card, get style
        // "A". Ranks "4" to "21" get style "B". For example, rank "13" selects the AMCJ diamond
        // card with style "B".
        switch (rank) {
            case "2":
                cardResId = R.drawable.point_card_jpoint_silver;
                cardStyle = "A";
                break;
            case "3":
                cardResId = R.drawable.point_card_jpoint_gold;
                cardStyle = "A";
                break;
            case "4":
                cardResId = R.drawable.point_card_amcj_platinum;
                cardStyle = "B";
                break;
            case "5":
                cardResId = R.drawable.point_card_cozy_platinum;
                cardStyle = "B";
                break;
            case "6":
                cardResId = R.drawable.point_card_cozy_cyo_platinum;
                cardStyle = "B";
                break;
            case "7":
                cardResId = R.drawable.point_card_cozy_fu_platinum;
                cardStyle = "B";
                break;
            case "8":
                cardResId = R.drawable.point_card_interdeco_platinum;
                cardStyle = "B";
                break;
            case "9":
                cardResId = R.drawable.point_card_inzone_platinum;
                cardStyle = "B";
                break;
            case "10":
                cardResId = R.drawable.point_card_johnson_platinum;
                cardStyle = "B";
                break;
            case "11":
                cardResId = R.drawable.point_card_inzone_m_platinum;
                cardStyle = "B";
                break;
            case "12":
                cardResId = R.drawable.point_card_naturie_platinum;
                cardStyle = "B";
                break;
            case "13":
                cardResId = R.drawable.point_card_amcj_diamond;
                cardStyle = "B";
                break;
            case "14":
                cardResId = R.drawable.point_card_cozy_diamond;
                cardStyle = "B";
                break;
            case "15":
                cardResId = R.drawable.point_card_cozy_cyo_diamond;
                cardStyle = "B";
                break;
            case "16":
                cardResId = R.drawable.point_card_cozy_fu_diamond;
                cardStyle = "B";
                break;
            case "17":
                cardResId = R.drawable.point_card_interdeco_diamond;
                cardStyle = "B";
                break;
            case "18":
                cardResId = R.drawable.point_card_inzone_diamond;
                cardStyle = "B";
                break;
            case "19":
                cardResId = R.drawable.point_card_johnson_diamond;
                cardStyle = "B";
                break;
            case "20":
                cardResId = R.drawable.point_card_inzone_m_diamond;
                cardStyle = "B";
                break;
            case "21":
                cardResId = R.drawable.point_card_naturie_diamond;
                cardStyle = "B";
                break;
            default:
                cardResId = R.drawable.point_card_jpoint_regular;
                cardStyle = "A";
                break;
        }
    }

    private void setCardFromMembers(String rank) {
        // Every branch sets style "A", so for this point system the style never shows the owner or
        // maintenance buttons.
        switch (rank) {
            case "2":
                cardResId = R.drawable.members_card_smile;
                cardStyle = "A";
                break;
            case "3":
                cardResId = R.drawable.members_card_maintenance;
                cardStyle = "A";
                break;
            default:
                cardResId = R.drawable.members_card_general;
                cardStyle = "A";
                break;
        }
    }


    //バーコード補完処理
    private String padBarcode(String barcodeValue) {
        String resultBarcodeValue = barcodeValue;

        // The last and first characters are checked on the original value. If the last one is not
        // a letter from A to D, "A" is appended; if the first one is not, "A" is prepended. For
        // example, "12345" becomes "A12345A" and "A123" becomes "A123A". The value must not be
        // empty, because substring would throw.
        String c = barcodeValue.substring(barcodeValue.length() - 1);
        if (!c.matches("^[A-D]$")) {
            resultBarcodeValue = resultBarcodeValue + "A";
        }

        c = barcodeValue.substring(0, 1);
        if (!c.matches("^[A-D]$")) {
            resultBarcodeValue = "A" + resultBarcodeValue;
        }

        return resultBarcodeValue;
    }

    /**
     * Updates the already built views in place after a reload, instead of rebuilding the layout.
     * It re-reads the rank, picks the card, redecodes and rescales the image, and updates the
     * texts and colours. For point system "3" it reapplies the frame visibility rule.
     */
    public void refresh() {
        this.cardType = rootActivity.pointInfo.getRank();

        if (rootActivity.appSettings.getPointSystem().equals("3")) {
            setCardFromRank(cardType);
        } else if (rootActivity.appSettings.getPointSystem().equals("2")) {
            setCardFromMembers(cardType);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap cardBmp = BitmapFactory.decodeResource(resources, cardResId, options);
        if (this.rootActivity.getScale() != 1.0f) {
            cardBmp = BitmapUtil.resize(cardBmp, this.rootActivity.getScale() * cardBmp.getWidth(), this.rootActivity.getScale() * cardBmp.getHeight());
        }

        // cardImage, pointCount and pointLabel are null-checked before their image or text is set.
        // The later colour and frame visibility lines expect buildLayout to have built those
        // views.
        if (cardImage != null) {
            cardImage.setImageBitmap(cardBmp);
        }

        if (rootActivity.appSettings.getPointSystem().equals("3")) {

            if (pointCount != null) {
                if (rootActivity.pointInfo.getPoint().length() > 5) {
                    pointCount.setText("");
                } else {
                    pointCount.setText(rootActivity.pointInfo.getPoint());
                }
            }

            if (cardType.equals("7") || cardType.equals("8") || cardType.equals("16") || cardType.equals("17")) {
                pointCount.setTextColor(Color.rgb(0, 0, 0));
            } else {
                pointCount.setTextColor(Color.rgb(255, 255, 255));
            }

            if (pointLabel != null) {
                pointLabel.setText(rootActivity.pointInfo.getPointUnit());
            }
            if (cardType.equals("7") || cardType.equals("8") || cardType.equals("16") || cardType.equals("17")) {
                pointLabel.setTextColor(Color.rgb(0, 0, 0));
            } else {
                pointLabel.setTextColor(Color.rgb(255, 255, 255));
            }

            if (cardStyle.equalsIgnoreCase("A")) {
                ownerFrame.setVisibility(View.GONE);
                useFrame.setVisibility(View.VISIBLE);
            } else {
                ownerFrame.setVisibility(View.VISIBLE);
                useFrame.setVisibility(View.GONE);
            }

            if (cardStyle.equalsIgnoreCase("A")) {
                maintenanceFrame.setVisibility(View.GONE);
            } else {
                maintenanceFrame.setVisibility(View.VISIBLE);
            }
        }

        refreshLayout.setRefreshing(false);
        // Clearing the flag lets the next pull start another reload. It also lets a later build
        // posted from run() go ahead.
        refreshing = false;
    }
}
