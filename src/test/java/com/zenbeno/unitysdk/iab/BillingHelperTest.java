/*
 * Exercises BillingHelper's store check, product query, purchase, consume and restore paths
 * against a Play Billing client replaced through Mockito's static mocking, and checks the messages
 * sent to the Unity object "Store". launch starts the activity and makes a fresh RSA key pair
 * whose public half is handed to BillingHelper. purchase() signs purchase JSON with the private
 * half, so tests can feed in both good and bad signatures. storeAnswers must run before a helper
 * is built for the mocked client to be used. Its answers call the listeners synchronously, so
 * results are sent before the helper call returns.
 */
package com.zenbeno.unitysdk.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenbeno.unitysdk.SDKProxyActivity;
import com.zenbeno.unitysdk.UnityMessages;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * price_amount_micros is the price times a million: 1990000 is 1.99 and 30000000 is 30.
     */
    private static final String GEMS = "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"100 gems\"}";
    private static final String COINS = "{\"productId\":\"coin_1\",\"type\":\"inapp\",\"price\":\"$30.00\","
            + "\"price_amount_micros\":30000000,\"price_currency_code\":\"USD\",\"title\":\"Coins\",\"description\":\"coins\"}";

    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    private KeyPair keys;
    private String publicKey;

    // The store the test answers for: the Play Store is not on this machine.
    private MockedStatic<BillingClient> store;
    private BillingClient client;
    /**
     * The purchases listener that BillingHelper registers on the builder, captured so tests can
     * deliver purchase updates themselves.
     */
    private PurchasesUpdatedListener updated;
    /**
     * Response codes handed out one per consume, in order; once the list is empty, every consume
     * answers OK.
     */
    private final List<Integer> consumeAnswers = new ArrayList<>();
    private List<SkuDetails> skuDetails;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.setupActivity(SDKProxyActivity.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // publicKey is the X.509 encoding in Base64, the form that Security.verifyPurchase
        // decodes.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * store is null when the test never called storeAnswers; closing it ends the static mock, so
     * the next test builds clients normally.
     */
    @After
    public void closeStore() {
        if (store != null) {
            store.close();
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    /** The test's own store: setup answers setupCode, products answer skuDetails, consumes consumeAnswers. */
    private void storeAnswers(int setupCode) throws Exception {
        skuDetails = Arrays.asList(new SkuDetails(GEMS));
        store = mockStatic(BillingClient.class);
        // RETURNS_SELF makes each chained builder setter return the builder, so any set of options
        // reaches build().
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        client = mock(BillingClient.class);
        store.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.build()).thenReturn(client);
        // setListener is answered by hand to keep the listener in updated; a helper built later
        // overwrites it, so updated points at the latest helper's listener.
        doAnswer(call -> {
            updated = call.getArgument(0);
            return builder;
        }).when(builder).setListener(any());
        when(client.isReady()).thenReturn(true);
        // Connecting finishes at once with setupCode, inside the startConnection call.
        doAnswer(call -> {
            ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(result(setupCode));
            return null;
        }).when(client).startConnection(any());
        // skuDetails is read when the query runs, not when storeAnswers ran, so a test may swap
        // the list afterwards.
        doAnswer(call -> {
            ((SkuDetailsResponseListener) call.getArgument(1)).onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), skuDetails);
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
        doAnswer(call -> {
            // With one ERROR queued, the first consume fails and every later one gets OK.
            int code = consumeAnswers.isEmpty() ? BillingClient.BillingResponseCode.OK : consumeAnswers.remove(0);
            // The answer echoes the token from the ConsumeParams that the helper built.
            ConsumeParams params = call.getArgument(0);
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(code), params.getPurchaseToken());
            return null;
        }).when(client).consumeAsync(any(), any());
    }

    private Purchase purchase(String token, int state, boolean goodSignature) throws Exception {
        // For token tok-1 and state 0, this gives
        // {"orderId":"GPA.tok-1","productId":"gem_100","purchaseState":0,"purchaseToken":"tok-1"}.
        String json = "{\"orderId\":\"GPA." + token + "\",\"productId\":\"gem_100\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // A bad signature is a real signature over the JSON plus a trailing space, so it decodes
        // but fails to verify against the unchanged JSON.
        signer.update((goodSignature ? json : json + " ").getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private void buy(Purchase... purchases) {
        // Each buy builds a new helper, which registers its listener, before the update is played
        // back through updated; storeAnswers must have run first.
        new BillingHelper(activity, publicKey, "Store").startQuery_Purchase("gem_100", "player-1");
        updated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(purchases));
    }

    @Test
    public void billingCheckReportsTheStoreState() throws Exception {
        // Without storeAnswers, setup of the library's own client fails, and this is reported as
        // CheckPLAYFailed after the looper runs.
        new BillingHelper(activity, "Store").checkBillingService();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.last().startsWith("Store CheckPLAYFailed"));

        storeAnswers(BillingClient.BillingResponseCode.OK);
        new BillingHelper(activity, "Store").checkBillingService();
        // Success carries an empty message, which leaves the trailing space after the method name.
        assertEquals("Store CheckPLAYSuccess ", unity.last());
    }

    @Test
    public void productMetadataKeepsThePriceFraction() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        skuDetails = Arrays.asList(new SkuDetails(GEMS), new SkuDetails(COINS));
        new BillingHelper(activity, "Store").startQueryProduct(Arrays.asList("gem_100", "coin_1"));
        String message = unity.last();
        assertTrue(message.startsWith("Store GetProductMetadataResponse "));
        JSONObject products = new JSONObject(message.substring("Store GetProductMetadataResponse ".length()));
        // 1990000 micros gives "1.99" while 30000000 gives "30", so a zero fraction is dropped and
        // a real one kept; the currency symbol appears only in localizedPriceAndSymbol.
        assertEquals("1.99", products.getJSONObject("gem_100").getString("localizedPrice"));
        assertEquals("$1.99", products.getJSONObject("gem_100").getString("localizedPriceAndSymbol"));
        assertEquals("30", products.getJSONObject("coin_1").getString("localizedPrice"));
    }

    @Test
    public void productMetadataFailsWithoutTheStore() {
        new BillingHelper(activity, "Store").startQueryProduct(Collections.singletonList("gem_100"));
        shadowOf(Looper.getMainLooper()).idle();
        // A product query without a working store reports through the failure method with "IAB
        // Setup failed.".
        assertTrue(unity.last().startsWith("Store IAPFailed IAB Setup failed."));
    }

    @Test
    public void purchaseWithAGoodSignatureIsConsumedAndReported() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        Purchase purchase = purchase("tok-1", 0, true);
        buy(purchase);
        String message = unity.last();
        // A verified purchase is reported with its product id, the signed JSON, the signature and
        // the token, each checked against the Purchase.
        assertTrue(message.startsWith("Store IAPSuccess "));
        JSONObject result = new JSONObject(message.substring("Store IAPSuccess ".length()));
        assertEquals("gem_100", result.getString("productID"));
        assertEquals(purchase.getOriginalJson(), result.getString("googlePlaySignatureData"));
        assertEquals(purchase.getSignature(), result.getString("googlePlaySignature"));
        assertEquals("tok-1", result.getString("googlePlayToken"));
    }

    @Test
    public void aConsumeThatFailsOnceIsRetried() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        // The first consume fails and the helper tries again; only the final success reaches
        // Unity, so the count is 1.
        consumeAnswers.add(BillingClient.BillingResponseCode.ERROR);
        buy(purchase("tok-1", 0, true));
        assertEquals(1, unity.all().size());
        assertTrue(unity.last().startsWith("Store IAPSuccess "));
    }

    @Test
    public void purchaseFailuresSendTheirCodes() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        // Each failure has its own code: a signature that does not verify gives E1113,
        // USER_CANCELED gives E1101 and ITEM_ALREADY_OWNED gives E1113_7.
        buy(purchase("tok-1", 0, false));
        assertEquals("Store IAPFailed E1113", unity.last());

        new BillingHelper(activity, publicKey, "Store").startQuery_Purchase("gem_100", "player-1");
        updated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("Store IAPFailed E1101", unity.last());

        new BillingHelper(activity, publicKey, "Store").startQuery_Purchase("gem_100", "player-1");
        updated.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals("Store IAPFailed E1113_7", unity.last());

        // With no product details for the id, E1110 is sent before any purchase update arrives.
        skuDetails = Collections.emptyList();
        new BillingHelper(activity, publicKey, "Store").startQuery_Purchase("gem_100", "player-1");
        assertEquals("Store IAPFailed E1110", unity.last());
    }

    @Test
    public void aPendingPurchaseSendsNothing() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        // With purchaseState 4, no message is sent at all.
        buy(purchase("tok-1", 4, true));
        assertEquals(Collections.emptyList(), unity.all());
    }

    @Test
    public void restoreSendsOnlyVerifiedPurchases() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        List<Purchase> owned = Arrays.asList(purchase("tok-1", 0, true), purchase("tok-2", 0, false));
        // queryPurchasesAsync is stubbed only here, to return one good purchase and one badly
        // signed purchase.
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), owned);
            return null;
        }).when(client).queryPurchasesAsync(anyString(), any(PurchasesResponseListener.class));
        new BillingHelper(activity, publicKey, "Store").startCheck_Consume();
        // The badly signed purchase is skipped without a message, so only tok-1 comes back as
        // ReStoring.
        assertEquals(1, unity.all().size());
        assertTrue(unity.last().startsWith("Store ReStoring "));
        assertEquals("tok-1", new JSONObject(unity.last().substring("Store ReStoring ".length())).getString("googlePlayToken"));
    }

    @Test
    public void subscriptionsAreSupportedOnlyWhenTheStoreSaysSo() throws Exception {
        storeAnswers(BillingClient.BillingResponseCode.OK);
        BillingHelper helper = new BillingHelper(activity, publicKey, "Store");
        // The purchase start comes before the feature checks, and each check reads whatever
        // isFeatureSupported is stubbed to at that moment.
        helper.startQuery_Purchase("gem_100", "player-1");
        when(client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(result(BillingClient.BillingResponseCode.OK));
        assertTrue(helper.areSubscriptionsSupported());
        when(client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
        assertFalse(helper.areSubscriptionsSupported());
    }

    @Test
    public void securityVerifiesTheSignature() throws Exception {
        Purchase good = purchase("tok-1", 0, true);
        Purchase bad = purchase("tok-1", 0, false);
        assertTrue(Security.verifyPurchase(publicKey, good.getOriginalJson(), good.getSignature()));
        assertFalse(Security.verifyPurchase(publicKey, bad.getOriginalJson(), bad.getSignature()));
        // A key string that cannot be turned into an RSA key makes verifyPurchase throw
        // IOException rather than return false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", good.getOriginalJson(), good.getSignature()));
    }
}
