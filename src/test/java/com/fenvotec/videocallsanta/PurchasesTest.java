/*
 * Robolectric tests for the premium, premium-and-VIP, VIP package and episode preview popups. A
 * click on a purchase button records its product id in c_2.lastProductId, and only after
 * c_2.allowNextPurchase() does it change what is owned and close the popup. Ownership is read back
 * from shared stores: AppConfig's premium, VIP and episode flags, the AdFree preference, the VIP
 * row of the purchase database, and one purchased flag per catalog episode. setUp puts the
 * AppConfig singleton, the DownloadState statics and the ActivityNavigator back to a known start
 * because they outlive a single test. AdNetwork.requests is compared as a change from a baseline,
 * since it only grows.
 */
package com.fenvotec.videocallsanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenvotec.videocallsanta.Admob.LoadingAfterCallAD;
import com.fenvotec.videocallsanta.Data.database.PurchaseDatabaseHelper;
import com.fenvotec.videocallsanta.Data.preference.PreferenceStore;
import com.fenvotec.videocallsanta.Popup.DialogPremium;
import com.fenvotec.videocallsanta.Popup.DialogPremiumVip;
import com.fenvotec.videocallsanta.Popup.DialogPreview;
import com.fenvotec.videocallsanta.Popup.DialogVipPackage;
import com.fenvotec.videocallsanta.Popup.DialogVipPurchase;
import com.fenvotec.videocallsanta.config.AppConfig;
import com.fenvotec.videocallsanta.download.DownloadState;
import com.fenvotec.videocallsanta.episode.EpisodeCatalog;
import com.fenvotec.videocallsanta.state.ActivityNavigator;
import com.google.android.gms.ads.AdNetwork;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import c.a.a.a.a.c_2;

/** Premium, premium and VIP, VIP package, and episodes bought in the preview, through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Each test gets a new empty folder, and setUp points s3.stub.root at it.
     */
    @Rule
    public TemporaryFolder s3 = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppConfig config;

    @Before
    public void setUp() {
        // AppConfig is a singleton, and initialize() is called in every test so its flags and
        // product ids are read fresh.
        config = AppConfig.getInstance(app);
        config.initialize(); // as the launch screen does
        DownloadState.downloading = false; // no download running, as in a fresh process
        DownloadState.currentPosition = 999;
        DownloadState.downloadType = "";
        // MainActivity acts on the navigator's screen and tab when it resumes, so these are reset
        // for the pause and resume in the first test.
        ActivityNavigator.getInstance().setScreen(0);
        ActivityNavigator.getInstance().selectTab(0);
        System.setProperty("s3.stub.root", s3.getRoot().getPath());
    }

    @Test
    public void popupsOpenWithTheirImageAndButtonsAndCloseOrSayNoThanks() {
        // The controller is kept so main can be resumed after a popup closes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_premium).performClick();
        // The main_premium button opens DialogPremiumVip, built here from the intent it started.
        Activity premiumVip = start(main.get(), DialogPremiumVip.class);
        assertNotNull(premiumVip.findViewById(R.id.img_premium_popup).getBackground());
        premiumVip.findViewById(R.id.btn_premium_close).performClick();
        assertTrue(premiumVip.isFinishing());

        main.get().findViewById(R.id.main_premium).performClick();
        Activity moreDetails = start(main.get(), DialogPremiumVip.class);
        // More details closes this popup; resuming main afterwards starts DialogVipPackage.
        moreDetails.findViewById(R.id.more_details_touch_area).performClick();
        assertTrue(moreDetails.isFinishing());
        main.pause().resume();
        Activity vip = start(main.get(), DialogVipPackage.class);
        // With nothing owned, the VIP popup uses the plain img_popup_vip background.
        assertEquals(R.drawable.img_popup_vip, background(vip));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_pkg_txt_eraser_image).getVisibility());
        vip.findViewById(R.id.btn_vip_close).performClick();
        assertTrue(vip.isFinishing());
        // A fresh popup is needed because the one above has finished.
        vip = Robolectric.buildActivity(DialogVipPackage.class).setup().get();
        vip.findViewById(R.id.btn_vip_nothanks).performClick();
        assertTrue(vip.isFinishing());

        // PopupQuality opens it for a high-quality render without premium.
        Activity premium = Robolectric.buildActivity(DialogPremium.class).setup().get();
        assertNotNull(premium.findViewById(R.id.img_premium_popup).getBackground());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_eraser_image).getVisibility());
        premium.findViewById(R.id.btn_premium_close).performClick();
        assertTrue(premium.isFinishing());
        premium = Robolectric.buildActivity(DialogPremium.class).setup().get();
        premium.findViewById(R.id.btn_premium_nothanks).performClick();
        assertTrue(premium.isFinishing());
    }

    @Test
    public void vipPackageBackgroundAndProductFollowWhatIsOwned() {
        // Backgrounds and products are indexed by a two-bit number: bit 0 means premium is owned
        // and bit 1 means episodes are owned.
        int[] backgrounds = {R.drawable.img_popup_vip, R.drawable.img_popup_vip_premium_2,
                R.drawable.img_popup_vip_episode_2, R.drawable.img_popup_vip_both_2};
        String[] products = {config.getProductIdBasic(), config.getProductIdPremium(),
                config.getProductIdEpisode(), config.getProductIdBundle()};
        for (int owned = 0; owned < 4; owned++) {
            // For owned = 2, (2 & 1) is 0 and (2 & 2) is 2, so premium is NO and episodes YES, and
            // the popup should show img_popup_vip_episode_2 and offer the episode product.
            config.setPremiumPurchased((owned & 1) != 0 ? "YES" : "NO");
            config.setEpisodePurchased((owned & 2) != 0 ? "YES" : "NO");
            Activity vip = Robolectric.buildActivity(DialogVipPackage.class).setup().get();
            assertEquals(backgrounds[owned], background(vip));
            // No purchase is allowed here, so the click only records which product was offered.
            vip.findViewById(R.id.btn_vip_purchase).performClick();
            assertEquals(products[owned], c_2.lastProductId);
        }
    }

    @Test
    public void unpaidPurchasesChangeNothing() {
        // No test here calls c_2.allowNextPurchase(), so each click below only names a product.
        Activity premium = Robolectric.buildActivity(DialogPremium.class).setup().get();
        premium.findViewById(R.id.btn_premium_purchase).performClick();
        assertEquals(config.getPremiumProductId(), c_2.lastProductId);
        Activity premiumVip = Robolectric.buildActivity(DialogPremiumVip.class).setup().get();
        premiumVip.findViewById(R.id.premium_touch_area).performClick();
        assertEquals(config.getPremiumProductId(), c_2.lastProductId);
        premiumVip.findViewById(R.id.vip_package_touch_area).performClick();
        assertEquals(config.getVipProductId(), c_2.lastProductId);
        Activity vip = Robolectric.buildActivity(DialogVipPackage.class).setup().get();
        vip.findViewById(R.id.btn_vip_purchase).performClick();
        Activity preview = preview(3);
        preview.findViewById(R.id.preview_purchase_1).performClick();
        // The single-episode product is sku1 followed by the episode number; for episode 3 the
        // suffix is "ep03".
        assertEquals(config.getSku1() + "ep03", c_2.lastProductId);
        preview.findViewById(R.id.preview_purchase_2).performClick();
        // The all-episodes product is sku2 with no suffix.
        assertEquals(config.getSku2(), c_2.lastProductId);
        // Idling runs any posted work so a late change would show up in the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // No popup closed, since nothing was bought.
        for (Activity popup : new Activity[]{premium, premiumVip, vip, preview}) {
            assertFalse(popup.isFinishing());
        }
        assertEquals("NO|NO|NO", config.getPremiumPurchased() + "|" + config.getVipPurchased() + "|"
                + config.getEpisodePurchased());
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean(app.getString(R.string.AdFree), false));
        // One flag per catalog episode, all still 0.
        assertEquals("0000000000000000000000000", purchasedEpisodes());
        // The VIP names count keeps its unowned value of "-1".
        assertEquals("-1", vipRow("after_names"));
    }

    @Test
    public void premiumSetsPremiumAndAdFreeAndAdsStop() throws Exception {
        // Before premium, an after-call screen makes two ad requests.
        assertEquals(2, adRequestsOfAnAfterCallScreen());
        Activity premium = Robolectric.buildActivity(DialogPremium.class).setup().get();
        c_2.allowNextPurchase();
        premium.findViewById(R.id.btn_premium_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A purchase that goes through closes the popup.
        assertTrue(premium.isFinishing());
        assertEquals("YES", config.getPremiumPurchased());
        // Premium also sets AdFree, and after that the same screen makes no ad requests.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean(app.getString(R.string.AdFree), false));
        assertEquals(0, adRequestsOfAnAfterCallScreen());

        // The premium offer in the premium-and-VIP popup buys the same.
        config.setPremiumPurchased("NO");
        Activity premiumVip = Robolectric.buildActivity(DialogPremiumVip.class).setup().get();
        c_2.allowNextPurchase();
        premiumVip.findViewById(R.id.premium_touch_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(premiumVip.isFinishing());
        assertEquals("YES", config.getPremiumPurchased());
    }

    @Test
    public void vipPackageMarksEveryEpisodeButTheFirstTheVipRowNamesAndAdFree() {
        // Premium is owned already when the VIP package is bought.
        config.setPremiumPurchased("YES");
        Activity vip = Robolectric.buildActivity(DialogVipPackage.class).setup().get();
        c_2.allowNextPurchase();
        vip.findViewById(R.id.btn_vip_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vip.isFinishing());
        assertVipPackageOwned();
        // A successful VIP purchase starts DialogVipPurchase from the VIP popup.
        Activity thanks = start(vip, DialogVipPurchase.class);
        thanks.findViewById(R.id.btn_vip_purchase_close).performClick();
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void vipOfferInThePremiumAndVipPopupBuysTheSamePackage() {
        Activity premiumVip = Robolectric.buildActivity(DialogPremiumVip.class).setup().get();
        c_2.allowNextPurchase();
        premiumVip.findViewById(R.id.vip_package_touch_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(premiumVip.isFinishing());
        assertVipPackageOwned();
        // Bought through this popup, the VIP flag in AppConfig is set as well.
        assertEquals("YES", config.getVipPurchased());
    }

    @Test
    public void previewBuysOneEpisodeOrAll() {
        // Buying one episode from the preview of episode 3 sets only that episode's flag, the
        // fourth character, index 3.
        Activity preview = preview(3);
        c_2.allowNextPurchase();
        preview.findViewById(R.id.preview_purchase_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
        assertEquals("0001000000000000000000000", purchasedEpisodes());

        // Buying all from the preview of episode 5 sets every flag but the first, so index 3 stays
        // 1 and episode 5 gets no special treatment.
        preview = preview(5);
        c_2.allowNextPurchase();
        preview.findViewById(R.id.preview_purchase_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
        assertEquals("0111111111111111111111111", purchasedEpisodes());
        // Buying all also sets AppConfig's episode flag.
        assertEquals("YES", config.getEpisodePurchased());
    }

    private void assertVipPackageOwned() {
        // Every episode but the first is marked, the VIP row gets after_names "2" and purchased
        // "YES", and both vip_pack_list_exists and AdFree are true.
        assertEquals("0111111111111111111111111", purchasedEpisodes());
        assertEquals("2", vipRow("after_names"));
        assertEquals("YES", vipRow("purchased"));
        assertTrue(PreferenceStore.getBoolean(app, app.getString(R.string.vip_pack_list_exists)));
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean(app.getString(R.string.AdFree), false));
    }

    /** How many ad requests the after-call screen makes before it closes itself. */
    private int adRequestsOfAnAfterCallScreen() {
        // AdNetwork.requests only grows, so the answer is the change over one screen's life.
        int before = AdNetwork.requests;
        Robolectric.buildActivity(LoadingAfterCallAD.class).setup();
        // Four seconds of looper time is enough for the after-call screen to request an ad and
        // finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return AdNetwork.requests - before;
    }

    /** The preview of an episode, as the episode list opens it. */
    private Activity preview(int episode) {
        // The episode number is passed as the int extra "preview".
        return Robolectric.buildActivity(DialogPreview.class,
                new Intent(app, DialogPreview.class).putExtra("preview", episode)).setup().get();
    }

    /** OriginalEpisodes' purchased flags in catalog order. */
    private String purchasedEpisodes() {
        EpisodeCatalog catalog = EpisodeCatalog.getInstance(app);
        // The catalog is loaded before getCount and getTitle are used.
        catalog.load();
        StringBuilder flags = new StringBuilder();
        for (int i = 0; i < catalog.getCount(); i++) {
            // Each catalog title's purchased value is appended in catalog order, giving one
            // character per episode.
            flags.append(PurchaseDatabaseHelper.getInstance(app).getValue("OriginalEpisodes", "episode", catalog.getTitle(i), "purchased"));
        }
        return flags.toString();
    }

    private String vipRow(String column) {
        // Reads one column of the "Vip Package" row in the purchase database.
        return PurchaseDatabaseHelper.getInstance(app).getValue("PurchaseData", "inapp_items", "Vip Package", column);
    }

    private static int background(Activity vip) {
        // Returns the drawable resource id that the VIP image's background was created from.
        return shadowOf(vip.findViewById(R.id.img_vip_popup).getBackground()).getCreatedFromResId();
    }

    private static Activity start(Activity from, Class<? extends Activity> expected) {
        // Takes the next intent started by from, checks its class, and builds that activity with
        // the same intent so its extras come along.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
