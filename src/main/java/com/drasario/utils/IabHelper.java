/*
 * Wraps the Play billing service's AIDL interface: startSetup binds the service and, in the
 * connection callback, records whether in-app items and subscriptions are supported, and the
 * purchase and inventory calls refuse to run until that setup has succeeded. A purchase is split
 * across two calls that share mRequestCode, mPurchasingItemType and mPurchaseListener:
 * launchPurchaseFlow stores them and starts the store's screen, and handleActivityResult consumes
 * them once. queryInventoryAsync pages owned purchases and SKU details into an Inventory on a new
 * thread and posts the outcome to the main looper. Store codes and the helper's own codes share
 * one int space, turned into text by describe.
 */
package com.drasario.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) over the Play billing service. Set up once with startSetup, then
 * query the inventory or launch a purchase; purchase results arrive through the host activity's
 * onActivityResult, which must hand them to handleActivityResult. Listeners run on the main
 * thread. Signatures are not checked here: every purchase is validated by the app's server.
 */
public class IabHelper {
    /**
     * Non-negative codes are the store's own replies; they pass into IabResult unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * The helper's own codes are negative, so they never collide with a store code in the same
     * IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item types as the service expects them in isBillingSupported, getBuyIntent, getPurchases and
     * getSkuDetails.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";
    /**
     * Sent as the API version on every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * Called synchronously from startSetup when binding fails, otherwise from the connection
     * callback once isBillingSupported has answered.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Gets the Inventory even on failure; it then holds whatever was read before the error.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * The purchase is null on every failure; it is set only when the store returned OK and its
     * JSON parsed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** True while queryInventoryAsync runs; callers skip a new query meanwhile. */
    public boolean mAsyncInProgress = false;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Used to hand inventory results from the worker thread back to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * True only once isBillingSupported for in-app items returned OK; launchPurchaseFlow and
     * queryInventoryAsync check it before touching mService.
     */
    private boolean mSetupDone = false;
    /**
     * Only checked when in-app billing is OK, so it is never true while mSetupDone is false.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Null until the service connects, and again after a disconnect or dispose; the worker thread
     * copies it into a local before each call.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * These three carry one purchase from launchPurchaseFlow to handleActivityResult; a new launch
     * overwrites them, so only one flow is tracked at a time.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the binding and later package lookups do not depend on
        // the lifetime of the passed-in context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks that version 3 billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed bind clears mServiceConn, so setup can be retried; once bound, even with
        // billing unsupported, a second call throws.
        if (mSetupDone || mServiceConn != null) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays BILLING_UNAVAILABLE if asInterface gave no service, so the listener still
                // hears a failure.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        String packageName = mContext.getPackageName();
                        response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        // Subscriptions are only asked about after in-app billing answered OK; the
                        // && skips the second remote call otherwise.
                        mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
                                && mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any other reply, including the remote-exception code, leaves the helper unusable
                // for purchases and queries.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup finished: " + response + ", subscriptions: " + mSubscriptionsSupported);
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing is not available."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        // The intent names the store's package explicitly, as bindService requires an explicit
        // intent for services.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot bind the billing service", e);
        }
        // Both a false return and a SecurityException land here; the listener is told at once
        // rather than waiting for a connection that will not come.
        if (!bound) {
            // Clearing it lets startSetup be called again and keeps dispose from unbinding a
            // connection that was never made.
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /** Releases the billing service. The helper cannot be used afterwards. */
    public void dispose() {
        // Cleared first so any later purchase or query call fails with NOT_SET_UP.
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; that is only logged.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Billing service was not bound", e);
            }
        }
        mServiceConn = null;
        mService = null;
        // With no listener pending, a purchase result arriving after dispose makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase screen for one SKU. The outcome reaches the listener from
     * handleActivityResult, or at once if the store refuses to start the purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure = null;
        // mService is checked too, since it becomes null after a disconnect while mSetupDone stays
        // true.
        if (!mSetupDone || mService == null) {
            failure = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        } else if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                // extraData is handed to the store unchanged with the SKU and item type.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                int response = getResponseCode(buyIntentBundle);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // An OK code without a BUY_INTENT is treated as a failure and keeps the store's
                // code.
                if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                    failure = new IabResult(response, "Unable to buy item " + sku);
                } else {
                    // Stored before the intent starts, because the result comes back later through
                    // the activity's onActivityResult with this request code.
                    mRequestCode = requestCode;
                    mPurchasingItemType = itemType;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Every failure path ends here: the pending listener is cleared and the caller's listener
        // is called synchronously on the calling thread.
        if (failure != null) {
            logDebug(failure.toString());
            mPurchaseListener = null;
            if (listener != null) {
                listener.onIabPurchaseFinished(failure, null);
            }
        }
    }

    /** Returns true if the result belonged to a purchase flow started here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False lets the activity handle results for other request codes, and results that arrive
        // when no flow is pending.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a repeated result with the same request code is not
        // delivered twice.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing reply intent counts as BAD_RESPONSE; a reply without RESPONSE_CODE counts as
        // OK (see getResponseCode).
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // The purchase takes the item type remembered at launch; a JSON error or a missing
                // purchase-data extra falls to BAD_RESPONSE.
                purchase = new Purchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with code OK becomes USER_CANCELLED (-1005); a cancel carrying a store
            // code, e.g. 1, keeps that code.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response, "User cancelled.");
        } else {
            // Any other combination keeps the store's error code, or becomes BAD_RESPONSE when the
            // store said OK but the activity result was not RESULT_OK.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned purchases and, if asked, the details of the given SKUs on a worker thread;
     * the listener runs on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Answers synchronously on the caller's thread with a null inventory, and leaves
        // mAsyncInProgress untouched.
        if (!mSetupDone || mService == null) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        // Set on the calling thread and cleared on the main thread just before the listener runs.
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    List<String> types = new ArrayList<String>();
                    types.add(ITEM_TYPE_INAPP);
                    // Subscriptions are read only when setup found them supported.
                    if (mSubscriptionsSupported) {
                        types.add(ITEM_TYPE_SUBS);
                    }
                    for (String type : types) {
                        int response = queryPurchases(inv, type);
                        // The same SKU list is looked up under each item type, and only after that
                        // type's owned purchases were read without error.
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null && moreSkus.size() > 0) {
                            response = querySkuDetails(inv, type, moreSkus);
                        }
                        // The first failing type stops the loop; purchases and details already
                        // added stay in the inventory.
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory (" + type + ").");
                            break;
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing inventory: " + e.getMessage());
                }
                final IabResult finalResult = result;
                // The inventory is posted whether or not the query failed.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads all owned purchases of one type, page by page, into the inventory; returns the first
     * non-OK code.
     */
    private int queryPurchases(Inventory inv, String itemType) throws Exception {
        String continueToken = null;
        do {
            // Re-read on every page, since dispose or a disconnect on the main thread can null
            // mService between requests.
            IInAppBillingService service = mService;
            if (service == null) {
                return IABHELPER_NOT_SET_UP;
            }
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchases == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchases.size(); i++) {
                // A missing or short signature list gives an empty signature rather than an index
                // error.
                String signature = signatures != null && i < signatures.size() ? signatures.get(i) : "";
                // Purchases are keyed by SKU, so a later entry for the same SKU replaces an
                // earlier one.
                inv.addPurchase(new Purchase(itemType, purchases.get(i), signature));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for all the SKUs in one request and adds each returned listing; SKUs the store omits
     * simply have no details.
     */
    private int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws Exception {
        IInAppBillingService service = mService;
        if (service == null) {
            return IABHELPER_NOT_SET_UP;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE from a reply; absent means OK. The store may send it as an int or a long. */
    private static int getResponseCode(Bundle b) {
        // Example: a null bundle gives -1002 (boxed, then read back below); a bundle without the
        // key gives 0; a Long 5 gives 5; a String gives -1002.
        Object o = b == null ? IABHELPER_BAD_RESPONSE : b.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Text for IabResult's message; codes not listed here read "Unknown".
     */
    static String describe(int response) {
        switch (response) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
            case IABHELPER_BAD_RESPONSE: return "Bad response";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_NOT_SET_UP: return "Not set up";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
            default: return "Unknown";
        }
    }

    /**
     * Only writes when enableDebugLogging(true) was called.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
