/*
 * Runs the purchase screen and the purchase broadcast under Robolectric in three cases. With no
 * billing store, a dialog appears and its positive button closes the screen, leaving "all" locked.
 * With "micro" and then "all" recorded through DbUtils.unlock and PurchaseActivity3.doUnlock, a
 * pack with a sold item opens and the no-ads button is hidden. An IAP request broadcast is
 * answered with the stored purchase names. The tests share the application and the Manifest
 * singleton, so each one sets up its state before it reads.
 */
package checkout.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.IAPReceiver;
import com.renlario.stickman.utils.IntentConnections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The purchase screen over checkout with no store (the unpaid answer), and the paid path with a
 * purchase that the test itself inserts into the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The Robolectric application, used as the Context for DbUtils and for reading the expected
     * strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAStoreTheScreenSaysBillingIsNotSupportedAndCloses() throws Exception {
        PurchaseActivity3 screen = Robolectric.buildActivity(PurchaseActivity3.class,
                IntentConnections.purchase(app)).setup().get();
        // The dialog appears asynchronously, so the loop sleeps and advances the main looper in 10
        // ms steps, up to 500 times, until the latest dialog is a MaterialDialog; if none ever
        // shows, the cast or the text check below fails the test.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof MaterialDialog); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.billing_not_supported_message3), dialog.getContentView().getText().toString());
        // The screen stays open while the message is shown; only the positive action should close
        // it.
        assertFalse(screen.isFinishing());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work the click posted before isFinishing is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        // Closing after the unsupported message must not have recorded an "all" purchase.
        assertFalse(DbUtils.isUnlocked(app, "all"));
    }

    @Test
    public void anAllPurchaseAfterTheNoAdsOneUnlocksThePacksAndHidesTheNoAdsButton() throws Exception {
        // A pack whose item has no "fullname" is sold: locked until "all" is bought.
        Fixtures.awaitQueue();
        // The pack's manifest is replaced only after awaitQueue, so queued startup work has
        // already run, and the blocking reload then reads this version.
        Files.write(new File(ExternalPack.getPath("sample.pack", ExternalPack.ASSET.MANIFEST)).toPath(),
                "<manifest><items><item sname=\"robot\"/></items></manifest>".getBytes(StandardCharsets.UTF_8));
        Manifest.getInstance().requestReload().blockingGet();
        // The pack must start locked, or the later unlock check would prove nothing.
        assertTrue(Manifest.getInstance().getPack("sample.pack").isLocked());

        // Inserted by the test: the user bought "micro" (no ads) first, then "all".
        DbUtils.unlock(app, "micro");
        assertTrue(PurchaseActivity3.doUnlock());
        // Lets any queued work from the unlock finish before the pack is checked again.
        Fixtures.awaitQueue();

        assertFalse(Manifest.getInstance().getPack("sample.pack").isLocked());
        PurchaseActivity3 screen = Robolectric.buildActivity(PurchaseActivity3.class,
                IntentConnections.purchase(app)).setup().get();
        // The screen is built after both purchases, so it must hide the no-ads button while "all"
        // is held.
        assertEquals(View.GONE, screen.findViewById(R.id.purchase_no_ads).getVisibility());
    }

    @Test
    public void theIapRequestIsAnsweredWithTheStoredPurchases() {
        // Exactly these two purchases are stored, so the answer must list exactly these two.
        DbUtils.unlock(app, "all");
        DbUtils.unlock(app, "micro");

        // setPackage restricts the request to this app's receivers.
        app.sendBroadcast(new Intent(IAPReceiver.EXTRA_IAP_REQUEST).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        // Robolectric records every broadcast sent, the request too; the filter keeps the first
        // answer, and get() fails the test if none was sent.
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> IAPReceiver.EXTRA_IAP_ANSWER.equals(i.getAction())).findFirst().get();
        String[] iaps = answer.getStringArrayExtra(IAPReceiver.EXTRA_IAPS);
        // Sorted so that the check does not depend on the order of the stored purchases.
        Arrays.sort(iaps);
        assertArrayEquals(new String[]{"all", "micro"}, iaps);
    }
}
