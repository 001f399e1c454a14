/*
 * Runs a purchase screen for two in-app SKUs, "all" and "micro", through an ActivityCheckout bound
 * to this activity. onCreate builds the views and button listeners, starts the checkout and loads
 * the inventory. InventoryCallback then fills in the prices and applies any owned purchases by
 * unlocking keys in DbUtils, reports new ones to Amplitude, and may close the screen. Every
 * billing request ends by reloading the inventory, so the callback rebuilds the screen from the
 * store's state. The SKU and purchase fields set by the callback are read by the click handlers,
 * which do nothing until the first load.
 */
package checkout.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.DialogUtils;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class PurchaseActivity3 extends BaseActivity {

    private static final String TAG = "PurchaseActivity3";

    /**
     * Unlocks the "all" key and asks the Manifest to reload, but only when it is not unlocked yet;
     * the true result on that first unlock lets callers report the purchase once, even though the
     * inventory is reloaded many times.
     */
    public static boolean doUnlock() {
        if (!DbUtils.isUnlocked(StickmanApp.sInstance, "all")) {
            Log.e(TAG, "unlocking the app ");
            DbUtils.unlock(StickmanApp.sInstance, "all");
            Manifest.getInstance().requestReload();
            return true;
        } else {
            Log.e(TAG, "app is unlocked already ");
            return false;
        }
    }

    /**
     * Same once-only pattern for the "micro" key, using the activity as context and with no
     * Manifest reload; returns true only when the key was newly unlocked.
     */
    private boolean removeAds() {
        Log.e(TAG, "removing ads ");
        if (!DbUtils.isUnlocked(this, "micro")) {
            DbUtils.unlock(this, "micro");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read in onCreate into mDiscount.
     */
    private static final String EXTRA_DISCOUNT = "discount";
    public static final String EXTRA_CONSUME_BTN = "extra_consume";

    private boolean mDiscount = false;

    private ActivityCheckout mCheckout;
    private Button mDebugConsume, mBuyAll, mBuyNoAds;
    /**
     * Starts as the "inapp" entry of an empty product set, so it is non-null before the first
     * inventory load replaces it in onLoaded.
     */
    private Inventory.Product mProduct = Inventory.Products.empty().get("inapp");
    private Purchase mAllPurchase, mNoAdsPurchase;
    /**
     * Null until the inventory loads; the click handlers check for null, so taps made before then
     * are ignored.
     */
    private Sku mAllSku, mNoAdsSku;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrProps.initialize(this);
        mDiscount = getIntent().getBooleanExtra(EXTRA_DISCOUNT, false);
        setContentView(R.layout.purchase_screen_simple);
        TextView whatYouGet = findViewById(R.id.purchase_what_you_get_list);
        // The string resource is a format pattern filled with the Manifest item count and then
        // parsed as HTML.
        whatYouGet.setText(Html.fromHtml(String.format(getString(R.string.purchase_what_you_get_list), Manifest.getInstance().countItems())));
        whatYouGet.setTypeface(Fonts.getTypeface(1));
        whatYouGet.setTextColor(Color.WHITE);
        TextView thanks = findViewById(R.id.do_purchase);
        thanks.setTypeface(Fonts.getTypeface(2));
        final PurchaseActivity3 activity = this;
        mDebugConsume = findViewById(R.id.purch_consume);
        // Consumes whichever purchases the last inventory load found; InventoryCallback decides
        // whether this button is visible.
        mDebugConsume.setOnClickListener(v -> {
            if (activity.mAllPurchase != null)
                activity.consume(activity.mAllPurchase);
            if (activity.mNoAdsPurchase != null)
                activity.consume(activity.mNoAdsPurchase);
        });
        mBuyAll = findViewById(R.id.purchase_all);
        mBuyAll.setOnClickListener(v -> {
            if (activity.mAllSku != null)
                activity.purchase(activity.mAllSku);
        });
        mBuyNoAds = findViewById(R.id.purchase_no_ads);
        // When "micro" is already unlocked locally, the button is hidden and gets no listener.
        if (DbUtils.isUnlocked(this, "micro")) {
            mBuyNoAds.setVisibility(View.GONE);
        } else {
            mBuyNoAds.setOnClickListener(v -> {
                if (activity.mNoAdsSku != null)
                    activity.purchase(activity.mNoAdsSku);
            });
        }
        // Binds the checkout to this activity and the app-wide Billing object; start() must run
        // before reloadInventory, and onDestroy stops it.
        mCheckout = Checkout.forActivity(
                this,
                StickmanApp.sInstance.getBilling()
        );
        mCheckout.start();
        reloadInventory();
    }

    private void reloadInventory() {
        final Inventory.Request request = Inventory.Request.create();
        request.loadAllPurchases();
        // Asks for all purchases plus the SKU details of both ids, since the callback needs both
        // SKUs to set up the buttons.
        request.loadSkus("inapp", Arrays.asList("all", "micro"));
        mCheckout.loadInventory(request, new InventoryCallback());
    }

    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            mProduct = products.get("inapp");
            // With billing unsupported, an error dialog is shown that finishes the activity, and
            // the method returns before any SKU is touched.
            if (!mProduct.supported) {
                // billing is not supported, user can't purchase anything
                DialogUtils.showGeneralErrorDialog(
                        PurchaseActivity3.this,
                        getString(R.string.billing_not_supported_message3),
                        null,
                        PurchaseActivity3.this::finish,
                        false
                );
                return;
            }
            mAllSku = mProduct.getSku("all");
            mNoAdsSku = mProduct.getSku("micro");
            // Missing details for either SKU end the screen with a toast rather than leaving a
            // button without a price.
            if (mAllSku == null || mNoAdsSku == null) {
                Toast.makeText(PurchaseActivity3.this, R.string.no_conn_gplay, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Button captions are locale-formatted patterns filled with the price strings from the
            // store.
            String cap = String.format(Locale.getDefault(), getString(R.string.do_purchase_all), mAllSku.price);
            mBuyAll.setText(cap);
            String capNoAds = String.format(Locale.getDefault(), getString(R.string.do_purchase_noads), mNoAdsSku.price);
            mBuyNoAds.setText(capNoAds);
            // Either a purchased "all" or a purchased "all_discounted" counts as the full unlock.
            mAllPurchase = mProduct.getPurchaseInState("all", Purchase.State.PURCHASED);
            if (mAllPurchase == null)
                mAllPurchase = mProduct.getPurchaseInState("all_discounted", Purchase.State.PURCHASED);
            if (mAllPurchase != null) {
                if (doUnlock())
                    reportPurchase(mAllPurchase);
                mDebugConsume.setVisibility(View.VISIBLE);
                mBuyAll.setEnabled(false);
                Log.d(TAG, mAllPurchase.sku + " purchased");
                // finish() only schedules closing, so the "micro" check below still runs in this
                // call.
                finish();
            } else {
                mDebugConsume.setVisibility(View.GONE);
                mBuyAll.setEnabled(true);
                Log.d(TAG, "No purchases");
                Amplitude.getInstance().logEvent("purchase_onReady");
            }
            mNoAdsPurchase = mProduct.getPurchaseInState("micro", Purchase.State.PURCHASED);
            if (mNoAdsPurchase != null) {
                // The toast and the report happen only when removeAds newly unlocked the key; the
                // button is hidden in both cases.
                if (removeAds()) {
                    reportPurchase(mNoAdsPurchase);
                    Toast.makeText(PurchaseActivity3.this, R.string.success, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, mNoAdsPurchase.sku + " purchased");
                }
                mDebugConsume.setVisibility(View.VISIBLE);
                mBuyNoAds.setVisibility(View.GONE);
                findViewById(R.id.purchase_no_ads_more).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result to the checkout first lets it complete a pending purchase flow and
        // call its listener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stopping the checkout ends the billing work tied to this activity before it is
        // destroyed.
        mCheckout.stop();
        super.onDestroy();
    }

    private void purchase(Sku sku) {
        Analytics.event("moni5", "buy", "clicked");
        // This listener reloads the inventory when the request ends, so InventoryCallback applies
        // any new purchase.
        RequestListener listener = makeRequestListener();
        try {
            mCheckout.getPurchaseFlow();
        } catch (Exception e) {
            mCheckout.startPurchaseFlow(
                    sku,
                    null,
                    listener
            );
        }
    }

    private void consume(final Purchase purchase) {
        // whenReady defers the work until billing is connected; the local data is deleted right
        // after the consume request is sent, without waiting for its result.
        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                requests.consume(purchase.token, makeRequestListener());
                DbUtils.deleteAll(PurchaseActivity3.this);
            }
        });
    }

    /**
     * Generic so the same listener type serves consume and purchase requests; success and error
     * both reload the inventory, so the screen always reflects what the store reports.
     */
    private <T> RequestListener<T> makeRequestListener() {
        return new RequestListener<T>() {
            @Override
            public void onSuccess(@Nonnull T result) {
                reloadInventory();
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                reloadInventory();
            }
        };
    }

    /**
     * Logs a purchase event and a revenue record with the SKU, a quantity of one, and the purchase
     * data and signature as the receipt.
     */
    private void reportPurchase(Purchase pch) {
        Amplitude.getInstance().logEvent("purchase_purchased");
        Revenue revenue = new Revenue().setProductId(pch.sku).setQuantity(1);
        revenue.setPrice(1D).setReceipt(pch.data, pch.signature);
        Amplitude.getInstance().logRevenueV2(revenue);
    }

}
