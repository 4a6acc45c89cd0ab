/*
 * Bridges a Unity game to in-app billing: the game calls init, setBillingHandler and
 * unitySetupBilling, then purchaseInApp, queryPurchase, restorePurchase and notifySkuFinished, and
 * results arrive later through the listener callbacks, which forward JSON strings to the named
 * Unity object via UnitySendMessage. Each manifest product carries a type code. Products of the
 * _UNMANAGED type are consumed before Unity hears of them, while other products are reported at
 * once and sent for verification. Consumed purchases are also stored in SharedPreferences until
 * notifySkuFinished removes them, so checkAllUnfinishedIAP can replay them. The flags and lists
 * below are shared between calls and callbacks, so their meaning depends on the order in which
 * these events arrive.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBillingManager implements GoogleBillingUtil.OnStartSetupFinishedListener, GoogleBillingUtil.OnQueryFinishedListener, GoogleBillingUtil.OnPurchaseFinishedListener, GoogleBillingUtil.OnConsumeFinishedListener, GoogleBillingUtil.OnQueryUnConsumeOrderListener, VerifyPurchaseUtil.OnVerifyPurchaseListener, GoogleBillingUtil.OnQueryHistoryQurchaseListener, GoogleBillingUtil.OnQueryPurchasesAsyncListener {
    /**
     * These are the method names on the Unity object that receive results. Each one gets a JSON
     * payload built by one of the callUnity3D overloads.
     */
    private static String _IapVerifySuccess = "_OnVerifySuccess";
    private static String _IapVerifyFailed  = "_OnVerifyFailed";
    private static String _IapPurchaseSuccess = "_OnIapPurchaseSuccess";
    private static String _IapPurchaseFailed = "_OnIapPurchaseFail";
    private static String _IapQueryResult = "_OnIapQueryResult";
    private static AppBillingManager _Instance = null;
    /**
     * These are product type codes as read from the manifest's "type" field. This class compares
     * only against _UNMANAGED, so every other value takes the report-then-verify path.
     */
    private static final int _MANAGED = 0;
    private static final int _UNMANAGED = 1;
    private static final int _SUBS = 2;
    /**
     * This SharedPreferences key holds a string set of entries shaped orderId|sku, one for each
     * consumed purchase that notifySkuFinished has not yet acknowledged.
     */
    private static final String _KEYIAP = "KEY_UNFINISHED_IAP";

    /**
     * Creates the shared instance lazily and checks again inside the class lock, so two racing
     * first callers still end up with one object.
     */
    public static AppBillingManager Instance() {
        if (_Instance == null) {
            synchronized (AppBillingManager.class) {
                if (_Instance == null) {
                    _Instance = new AppBillingManager();
                }
            }
        }
        return _Instance;
    }

    /**
     * Pairs a product id with its type code from the manifest. getCDGameSku searches a list of
     * these.
     */
    class GalvaTixSku {
        public String mSku;
        public int mType;

        public GalvaTixSku(String sku, int type) {
            mSku = sku;
            mType = type;
        }
    }

    /**
     * Holds a purchase and its response code until a consume succeeds. At that point
     * onConsumeSuccess sends it for verification.
     */
    class VerifyOrder {
        public int responseCode;
        public Purchase purchase;
    }

    private Activity _activity = null;
    private List<GalvaTixSku> _skusList = new ArrayList<GalvaTixSku>();
    /**
     * Holds the last product detail list sent to Unity, written by onQuerySuccess.
     */
    private JSONArray _skuDetails = null;
    private GoogleBillingUtil _googleBillingUtil = null;
    private VerifyPurchaseUtil _verifyPurchaseUtil = null;
    /**
     * Holds orders waiting for verification. onPurchaseCompleted adds to it, and every
     * onConsumeSuccess drains it, whichever consume triggered that success.
     */
    private List<VerifyOrder> _orders = new ArrayList<VerifyOrder>();
    /**
     * Set by the setup callbacks. While it is false, purchases, queries and restores are refused
     * with a failure message.
     */
    private boolean _IsBillingSetuped;
    /**
     * Holds purchases whose consume is in flight. onConsumeSuccess reports them to Unity as one
     * comma-separated list and then clears it.
     */
    private List<Purchase> _restorePurchasedGoods = new ArrayList<Purchase>();
    /**
     * True during a restore, whether explicit or caused by ITEM_ALREADY_OWNED. It makes reports
     * carry freeRestore "yes" and chooses the status value that notifySkuFinished passes to the
     * billing utility.
     */
    private boolean _needRestoreGoods = false;
    private String _U3DObjectName;
    /**
     * Keeps purchaseInApp from starting more than one reconnect attempt. Query results and query
     * refusals clear it.
     */
    private boolean _connection = false;


    /**
     * The payload holds only type "void". Any exception is printed and dropped, in which case
     * Unity receives nothing.
     */
    private void callUnity3D(String funcName) {
        try {
            JSONObject content = new JSONObject();
            content.put("type", "void");
            UnityPlayer.UnitySendMessage(_U3DObjectName, funcName, content.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves like the three-argument form with an empty freeRestore field.
     */
    private void callUnity3D(String funcName, String msg) {
        callUnity3D(funcName, msg, "");
    }

    /**
     * The payload shape is {"type":"message","msg":msg,"freeRestore":flag}. The flag is "yes" on
     * restore and replay paths and empty for fresh purchases and failures.
     */
    private void callUnity3D(String funcName, String msg, String freeRestore) {
        try{
            JSONObject content = new JSONObject();
            content.put("type", "message");
            content.put("msg", msg);
            content.put("freeRestore", freeRestore);
            UnityPlayer.UnitySendMessage(_U3DObjectName, funcName, content.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The array is placed under "msg" as nested JSON, not as a quoted string.
     */
    private void callUnity3D(String funcName, JSONArray msg) {
        try {
            JSONObject content = new JSONObject();
            content.put("type", "message");
            content.put("msg", msg);
            UnityPlayer.UnitySendMessage(_U3DObjectName,funcName, content.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The object is wrapped under "data" with type "json".
     */
    private void callUnity3D(String funcName, JSONObject msg) {
        try {
            JSONObject content = new JSONObject();
            content.put("type", "json");
            content.put("data", msg);
            UnityPlayer.UnitySendMessage(_U3DObjectName,funcName, content.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does a linear search of the manifest list, so the first entry wins when an id appears twice.
     * It returns null for unlisted products, and callers then skip them silently.
     */
    private GalvaTixSku getCDGameSku(String sku) {
        for (GalvaTixSku galvatixSku : _skusList) {
            if(galvatixSku.mSku.equals(sku)) {
                return galvatixSku;
            }
        }

        return null;
    }

    /**
     * Replays every stored entry to Unity as one comma-separated list with freeRestore "yes" and
     * returns true. When nothing is stored, it sends failure "0" and returns false. For example, a
     * stored set {"A|gem","B|coin"} becomes the message "A|gem,B|coin" in set iteration order. It
     * resets the restore flag first, so a later notifySkuFinished uses the non-restore status.
     */
    private boolean checkAllUnfinishedIAP() {
        _needRestoreGoods = false;
        if(_preferences == null) {
            return false;
        }

        Set<String> iapSet = _preferences.getStringSet(_KEYIAP, new HashSet<String>());
        if(iapSet.size() > 0) {
            StringBuilder rixnInappGoodsList = new StringBuilder();
            for(String sku : iapSet) {
                rixnInappGoodsList.append(sku).append(",");
            }
            String skus = null;
            // Every entry appended at least a comma, so the builder is never empty here. The
            // substring only strips the final comma.
            if(rixnInappGoodsList.length() > 0) {
                skus = rixnInappGoodsList.substring(0,rixnInappGoodsList.length() - 1);
            }

            if(skus != null && skus.length() > 0) {
                callUnity3D(_IapPurchaseSuccess, skus, "yes");
            }
            return true;
        } else {
            callUnity3D(_IapPurchaseFailed, "0");
        }

        return false;
    }

    /**
     * Matches sku exactly against the stored entries. On a match it reports sku to Unity as a
     * restore and returns true. It returns false when preferences are unset, the set is empty or
     * nothing matches.
     */
    private boolean checkSkuPurchased(String sku) {
        if(_preferences == null) {
            return false;
        }

        Set<String> iapSet = _preferences.getStringSet(_KEYIAP, new HashSet<String>());
        if(iapSet.size() <= 0) {
            return false;
        }
        for(String s : iapSet) {
            if(s.equals(sku)){
                callUnity3D(_IapPurchaseSuccess, sku, "yes");
                return true;
            }
        }

        return false;
    }

    /**
     * ITEM_ALREADY_OWNED is turned into a restore: owned purchases are queried so the held item
     * can be consumed or reported again. Every other code goes to Unity as the failure message,
     * including the local codes -1, 100 and 101.
     */
    private void handlePurchaseFail(int responseCode) {
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            _needRestoreGoods = true;
            handleUnConsumePurchase();
            return;
        }

        callUnity3D(_IapPurchaseFailed, "" + responseCode);
    }

    /**
     * Clears the pending list so the next consume report starts empty, then asks the billing
     * utility for owned in-app purchases.
     */
    private void handleUnConsumePurchase() {
        _restorePurchasedGoods.clear();
        _googleBillingUtil.queryPurchasesInApp();
    }

    /**
     * Reads the manifest's debuggable bit. setup passes it to the billing utility.
     */
    private boolean isDebug() {
        return 0 !=  (_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    private SharedPreferences _preferences;

    /**
     * Must run after init because it reads _activity. It registers this object for every billing
     * and verification callback. Auto-consume is turned off so that this class decides, by product
     * type, which purchases get consumed.
     */
    private void setup(String[] inapp) {
        // Activity.getPreferences returns a file private to this activity class, so stored entries
        // can only be read back through the same activity.
        _preferences = _activity.getPreferences(Context.MODE_PRIVATE);
        _verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(10 * 60)
                .setOnVerifyPurchaseListener(this)
                .build(_activity);

        _googleBillingUtil = GoogleBillingUtil.getInstance()
                .setAutoConsumeAsync(false)
                .setInAppSKUS(inapp)
                .setOnStartSetupFinishedListener(this)
                .setOnQueryFinishedListener(this)
                .setOnQueryUnConsumeOrderListener(this)
                .setOnPurchaseFinishedListener(this)
                .setOnConsumeFinishedListener(this)
                .setOnQueryHistoryQurchaseListener(this)
                .setOnQueryPurchasesAsyncListener(this)
                .build(_activity);

        _googleBillingUtil.setDebugAble(isDebug());
    }

    /**
     * Expects a JSON array such as [{"sku":"gem","type":1}]. Each entry is registered with the
     * billing utility and remembered with its type. A parse error on any entry is printed and
     * skips setup entirely. Calling this twice appends duplicates to _skusList.
     */
    public void unitySetupBilling(String sku_manifest) {
        try {
            JSONArray sku_manifest_a = new JSONArray(sku_manifest);
            List<String> inappList = new ArrayList<String>();
            for(int i = 0; i < sku_manifest_a.length(); i++) {
                JSONObject itemSku = sku_manifest_a.getJSONObject(i);
                String sku = itemSku.getString("sku");
                int type = itemSku.getInt("type");
                inappList.add(sku);
                _skusList.add(new GalvaTixSku(sku, type));
            }

            String[] inapp = inappList.toArray(new String[inappList.size()]);
            setup(inapp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Activity activity) {
        _activity = activity;
    }

    public void setBillingHandler(String u3dObjectName) {
        _U3DObjectName = u3dObjectName;
    }

    /**
     * When the client is not ready, this reports "404" to Unity and starts at most one reconnect
     * through a(), and the game has to retry. When the client is ready but setup has not
     * succeeded, it reports -1. A fresh purchase clears the restore flag, so its report carries an
     * empty freeRestore.
     */
    public void purchaseInApp(String productId) {
        if(!_googleBillingUtil.isReady()) {
            // start a new connection to the billing service
            if(!_connection) {
                _connection = true;
                _googleBillingUtil.a();
            }
            callUnity3D(_IapPurchaseFailed, "404");
            return;
        }

        if (!_IsBillingSetuped) {
            handlePurchaseFail(-1);
            return;
        }

        _needRestoreGoods = false;
        _googleBillingUtil.purchaseInApp(_activity, productId);
    }

    /**
     * Details arrive later in onQuerySuccess, onQueryError or onQueryFail. Each of those, like the
     * refusal here, sends _IapQueryResult and clears _connection.
     */
    public void queryPurchase() {
        if(!_IsBillingSetuped) {
            callUnity3D(_IapQueryResult, "");
            _connection = false;
            return;
        }

        _googleBillingUtil.queryInventoryInApp();
    }

    /**
     * Acknowledges a delivered product. If the exact string is stored, it is removed and
     * committed, and the method returns true without any status update. Otherwise the billing
     * utility's status for sku is set to 2 during a restore or 1 otherwise, and the method returns
     * false. Stored entries are shaped orderId|sku, so clearing one requires that full string.
     */
    public boolean notifySkuFinished(String sku) {

        if(_preferences == null) {
            return false;
        }

        Set<String> iapSet = _preferences.getStringSet(_KEYIAP, new HashSet<String>());
        // Copies the set because SharedPreferences forbids modifying the instance that
        // getStringSet returns.
        Set<String> iapSetNew = new HashSet<>(iapSet);
        if(iapSetNew.size() > 0) {
            if(iapSetNew.contains(sku)) {
                iapSetNew.remove(sku);
                SharedPreferences.Editor editor = _preferences.edit();
                editor.putStringSet(_KEYIAP, iapSetNew);
                // commit writes synchronously, so the entry is gone from disk before the method
                // returns.
                editor.commit();
                return true;
            }
        }

        if(_needRestoreGoods) {
            _googleBillingUtil.updateStatus(sku, 2);
            _needRestoreGoods = false;
        } else {
            _googleBillingUtil.updateStatus(sku, 1);
        }

        return false;
    }

    /**
     * Sets the restore flag and then queries owned purchases. Consumables are consumed and
     * reported from onConsumeSuccess, other products are reported immediately, and an empty result
     * replays the stored entries.
     */
    public void restorePurchase() {
        if(!_IsBillingSetuped) {
            _needRestoreGoods = false;
            handlePurchaseFail(-1);
            return;
        }
        _needRestoreGoods = true;
        handleUnConsumePurchase();
    }

    /**
     * The three setup callbacks only toggle the gate that purchaseInApp, queryPurchase and
     * restorePurchase check.
     */
    @Override
    public void onSetupSuccess() {
        _IsBillingSetuped = true;
    }

    @Override
    public void onSetupError() {
        _IsBillingSetuped = false;
    }

    @Override
    public void onSetupFail(int responseCode) {
        _IsBillingSetuped = false;
    }

    /**
     * Builds a list of objects with productId, price, price_currency_code and price_amount_micros.
     * The micros value is written as a decimal string with Locale.US, for example "990000". A null
     * or empty list returns without telling Unity or clearing _connection. A JSON exception on any
     * item discards the whole result.
     */
    @Override
    public void onQuerySuccess(String s, List<GoogleDetails> list) {
        Log.i("IAP", "MSG " + s);
        if (list == null) return;
        if (list.size() == 0) return;

        JSONArray json = new JSONArray();
        for (GoogleDetails item : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("productId", item.getProductId());
                jsonObject.put("price", item.getFormattedPrice());
                jsonObject.put("price_currency_code", item.getPriceCurrencyCode());
                jsonObject.put("price_amount_micros", String.format(Locale.US, "%d", item.getPriceAmountMicros()));
            } catch (Exception e) {
                return;
            }

            json.put(jsonObject);
        }

        _skuDetails = json;
        callUnity3D(_IapQueryResult, json);
        _connection = false;
    }

    @Override
    public void onQueryError() {
        callUnity3D(_IapQueryResult, "");
        _connection = false;
    }

    @Override
    public void onQueryFail(int i, String s, List<GoogleDetails> list) {
        callUnity3D(_IapQueryResult, "");
        _connection = false;
    }

    /**
     * Handles each product in the purchase separately and ignores products missing from the
     * manifest. A consumable is queued for verification, its consume is started and it is stored
     * as orderId|sku, while Unity is told only after the consume succeeds. Any other product is
     * reported at once and sent for verification.
     */
    @Override
    public void onPurchaseCompleted(int responseCode, Purchase purchase) {
        for(String sku : purchase.getSkus()) {
            GalvaTixSku galvaTixSku = getCDGameSku(sku);
            if (galvaTixSku != null) {
                if(galvaTixSku.mType == _UNMANAGED) {
                    VerifyOrder order = new VerifyOrder();
                    order.responseCode = responseCode;
                    order.purchase = purchase;
                    _orders.add(order);
                    // Clearing before consumeAsync drops restore entries still waiting on an
                    // earlier consume, so the coming success reports only this purchase.
                    _restorePurchasedGoods.clear();
                    _googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                    _restorePurchasedGoods.add(purchase);
                    if(_preferences != null) {
                        Set<String> iapSet = _preferences.getStringSet(_KEYIAP, new HashSet<String>());
                        Set<String> iapSetNew = new HashSet<>(iapSet);
                        iapSetNew.add(purchase.getOrderId() + "|" + sku);
                        SharedPreferences.Editor editor = _preferences.edit();
                        editor.putStringSet(_KEYIAP, iapSetNew);
                        editor.commit();
                    }
                } else {
                    callUnity3D(_IapPurchaseSuccess, purchase.getOrderId() + "|" + sku);
                    _verifyPurchaseUtil.verifyPurchase(responseCode, purchase);
                }
            }
        }

    }

    /**
     * Pending purchases send nothing to Unity.
     */
    @Override
    public void onPurchasePending(int responseCode, Purchase purchase) {

    }

    /**
     * Cancellation and errors are given the local codes 100 and 101, so Unity receives a numeric
     * code on every failure path.
     */
    @Override
    public void onPurchaseCanceled() {
        handlePurchaseFail(100);
    }

    @Override
    public void onPurchaseError(String message) {

        handlePurchaseFail(101);
    }

    @Override
    public void onPurchaseFailed(int responseCode) {
        handlePurchaseFail(responseCode);
    }

    /**
     * Verifies every queued order on any consume success, including one started by a restore. It
     * then reports the pending purchases as "order|sku,order|sku", with freeRestore "yes" only
     * during a restore. A null message still verifies the orders but skips the report and leaves
     * the pending list in place.
     */
    @Override
    public void onConsumeSuccess(String message) {
        for (VerifyOrder order : _orders) {
            _verifyPurchaseUtil.verifyPurchase(order.responseCode, order.purchase);
        }
        _orders.clear();

        if(message != null) {
            if (!_restorePurchasedGoods.isEmpty()) {
                String freeRestore = _needRestoreGoods ? "yes" : "";
                StringBuilder rixnInappGoodsList = new StringBuilder();
                for (Purchase purchase : _restorePurchasedGoods) {
                    for (String sku : purchase.getSkus()) {
                        rixnInappGoodsList.append(purchase.getOrderId() + "|" + sku).append(",");
                    }
                }
                if(rixnInappGoodsList.length() > 0) {
                    String skus = rixnInappGoodsList.substring(0,rixnInappGoodsList.length() - 1);
                    callUnity3D(_IapPurchaseSuccess, skus, freeRestore);
                }
                _restorePurchasedGoods.clear();
            }
        }

    }

    /**
     * Leaves _orders and _restorePurchasedGoods untouched, so the next consume success handles
     * them.
     */
    @Override
    public void onConsumeFail(int responseCode, String message) {

        callUnity3D(_IapPurchaseFailed, "" + responseCode);
    }

    @Override
    public void onRepeatConsume(String message) {

    }

    /**
     * Starts a consume for each unconsumed purchase of the consumable type and skips products
     * missing from the manifest.
     */
    @Override
    public void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> purchases) {
        if (purchases != null && !purchases.isEmpty()) {

            StringBuilder rixnInappGoodsList = new StringBuilder();
            for (GooglePurchase purchase : purchases) {
                GalvaTixSku galvaTixSku = getCDGameSku(purchase.getProductId());
                if (galvaTixSku == null) {
                    continue;
                }
                if(galvaTixSku.mType == _UNMANAGED) {
                    _googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                }else {
                    rixnInappGoodsList.append(galvaTixSku.mSku).append(",");
                }
            }
        }
    }

    @Override
    public void onQueryUnConsumeFail(int responseCode, String message) {

        callUnity3D(_IapPurchaseFailed, "" + responseCode);
    }

    @Override
    public void onPurchaseHistoryResponse(String message, int responseCode, List<Purchase> purchases) {

    }

    /**
     * Adds owned consumables to the pending list and consumes them. Other manifest products are
     * reported at once with freeRestore "yes". A null or empty result falls back to replaying
     * stored entries, which sends failure "0" when none exist.
     */
    @Override
    public void onQueryPurchasesAsyncCallback(String message, List<Purchase> purchases) {
        if (purchases != null && !purchases.isEmpty()) {

            for (Purchase purchase : purchases) {

                for(String sku : purchase.getSkus()) {
                    GalvaTixSku galvaTixSku = getCDGameSku(sku);
                    if (galvaTixSku != null) {
                        if(galvaTixSku.mType == _UNMANAGED) {
                            _restorePurchasedGoods.add(purchase);
                            _googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                        } else {
                            callUnity3D(_IapPurchaseSuccess, purchase.getOrderId() + "|" + sku, "yes");
                        }
                    }
                }
            }

        } else {
            checkAllUnfinishedIAP();
        }
    }

    /**
     * Sends orderId|productId|purchaseType. Purchase state 0 goes to the success method and states
     * 1 and 2 go to the failure method. Any other state sends nothing.
     */
    @Override
    public void onVerifyFinish(GooglePurchase purchase) {
        String data = purchase.getOrderId() + "|" + purchase.getProductId() + "|" + purchase.getPurchaseType();
        if (purchase.getPurchaseState() == 0) {
            callUnity3D(_IapVerifySuccess, data);
        } else if (purchase.getPurchaseState() == 1
                || purchase.getPurchaseState() == 2) {
            callUnity3D(_IapVerifyFailed, data);
        }

    }

    /**
     * Uses the same message shape as onVerifyFinish, but with -1 in the third field.
     */
    @Override
    public void onVerifyError(int resultCode, GooglePurchase purchase) {
        String  data = purchase.getOrderId() + "|" + purchase.getProductId() + "|-1";
        callUnity3D(_IapVerifyFailed, data);
    }

}
