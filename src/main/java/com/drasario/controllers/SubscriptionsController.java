/*
 * Runs the subscription requests that views send through handleMessage on one background
 * HandlerThread, so network calls stay off the caller's thread and requests run one at a time in
 * the order posted. Each job builds its parameters and calls a method of the accounts service
 * through callAccountsService, which adds the account's credentials and parses the JSON reply. The
 * job then answers with a DONE, ERROR or FALLBACK message to the outbox handlers. A reply counts
 * as success only when it parsed and its "Success" field is true. Loading the status also stores
 * the type and check time with PrimitiveDataStorage and updates SubscriptionsModel, and dispose
 * stops the worker thread.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.WapoApplication;
import com.drasario.controllers.boilerplating.Controller;
import com.drasario.models.SubscriptionSKUModel;
import com.drasario.models.SubscriptionSKUsModel;
import com.drasario.models.SubscriptionsModel;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Subscription state, SKU list, purchase validation and upgrade codes, all answered by the
 * accounts service. Being paid is decided by the server only.
 */
public class SubscriptionsController extends Controller {
    /**
     * The request codes are 0, 4, 7 and 10; the other codes only travel back to views on the
     * outbox handlers.
     */
    public static final int MESSAGE_LOAD_SUBSCRIPTION_STATUS = 0;
    public static final int MESSAGE_LOAD_SUBSCRIPTION_STATUS_DONE = 1;
    public static final int MESSAGE_LOAD_SUBSCRIPTION_STATUS_ERROR = 2;
    public static final int MESSAGE_VALIDATE_PURCHASE = 4;
    public static final int MESSAGE_VALIDATE_PURCHASE_DONE = 5;
    public static final int MESSAGE_VALIDATE_PURCHASE_ERROR = 6;
    public static final int MESSAGE_LOAD_SKUS = 7;
    public static final int MESSAGE_LOAD_SKUS_DONE = 8;
    /**
     * Sent with the built-in SKU list when the server's list cannot be used.
     */
    public static final int MESSAGE_LOAD_SKUS_FALLBACK = 9;
    public static final int MESSAGE_APPLY_UPGRADE_CODE = 10;
    public static final int MESSAGE_APPLY_UPGRADE_CODE_DONE = 11;
    public static final int MESSAGE_APPLY_UPGRADE_CODE_ERROR = 12;

    // Play SKU ids of the week-trial offers, one per build
    public static final String PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299 = "wapo_week_trial_then_monthly_299";
    public static final String PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299 = "wapa_week_trial_then_monthly_299";
    public static final String PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99 = "waposa_week_trial_then_monthly_99";
    public static final String PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99 = "wapasa_week_trial_then_monthly_99";

    private SubscriptionsModel mModel;
    private Context mContext;
    /**
     * A single thread runs every job, so two requests never overlap; it lives from construction
     * until dispose.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    public SubscriptionsController(SubscriptionsModel model, Context context) {
        mContext = context;
        mModel = model;
        mWorkerThread = new HandlerThread("Worker Thread");
        // start must come before getLooper, which waits for the thread's Looper and returns null
        // for a thread that was never started.
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void dispose() {
        // Outbox handlers are cleared first, so a job still running when the Looper quits sends
        // its reply to no one.
        super.dispose();
        // Quitting drops jobs still queued; one already running finishes.
        mWorkerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(int what, final Object data) {
        final Runnable job;
        switch (what) {
            case MESSAGE_LOAD_SUBSCRIPTION_STATUS:
                job = new Runnable() { public void run() { loadSubscriptionStatus(); } };
                break;
            case MESSAGE_VALIDATE_PURCHASE:
                job = new Runnable() { public void run() { validatePurchase((String) data); } };
                break;
            case MESSAGE_LOAD_SKUS:
                job = new Runnable() { public void run() { loadSkus((String) data); } };
                break;
            case MESSAGE_APPLY_UPGRADE_CODE:
                job = new Runnable() { public void run() { applyUpgradeCode((String) data); } };
                break;
            default:
                // Unknown codes report false and queue nothing.
                return false;
        }
        mWorkerHandler.post(job);
        return true;
    }

    /**
     * Calls a method of the accounts service with the account's credentials plus extraParams.
     * Returns the parsed reply, or null when there was no reply or it was not JSON.
     */
    private JsonNode callAccountsService(String remoteMethodName, Map<String, String> extraParams) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
        params.put("udid", WapoApplication.getAccountUdid(mContext));
        params.put("privateKey", WapoApplication.gPrivateKey);
        params.put("appName", WapoApplication.gAppName);
        // Added last, so an extra parameter with a credential's key replaces that credential.
        params.putAll(extraParams);

        WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
        String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, remoteMethodName, params);
        Log.i(WapoApplication.getTag(), "Method: " + remoteMethodName + ". Response: " + response);
        // Callers treat null as failure, so a missing or empty reply and unparsable JSON end the
        // same way.
        if (response == null || response.equals("")) {
            return null;
        }
        try {
            return new ObjectMapper().readValue(response, JsonNode.class);
        } catch (Exception e) {
            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
            return null;
        }
    }

    private void loadSubscriptionStatus() {
        JsonNode rootNode = callAccountsService("GetSubscriptionStatus", new HashMap<String, String>());
        // A reply without a "Success" field reads as false through path, so it counts as an error.
        if (rootNode != null && rootNode.path("Success").asBoolean()) {
            // A missing "Value" gives "", which is then stored as the type.
            String type = rootNode.path("Value").asText();
            PrimitiveDataStorage.saveString(mContext, "kPremiumType", type);
            // The check time is saved as epoch milliseconds in string form.
            PrimitiveDataStorage.saveString(mContext, "kDtCheckedSubscriptionStatus", String.valueOf(new Date().getTime()));
            // Storage and model are updated before the DONE message, so a view handling it already
            // sees the new type.
            mModel.setPremiumType(type);
            notifyOutboxHandlers(MESSAGE_LOAD_SUBSCRIPTION_STATUS_DONE, 0, 0, type);
        } else {
            notifyOutboxHandlers(MESSAGE_LOAD_SUBSCRIPTION_STATUS_ERROR, 0, 0, null);
        }
    }

    /**
     * data is "sku|orderId|token".
     */
    private void validatePurchase(String data) {
        // The limit of 3 keeps any further "|" in the token: "s|o|a|b" gives token "a|b". With no
        // "|" at all, orderId and token are sent as "".
        String[] parts = data.split("\\|", 3);
        Map<String, String> params = new HashMap<String, String>();
        params.put("sku", parts[0]);
        params.put("orderId", parts.length > 1 ? parts[1] : "");
        params.put("token", parts.length > 2 ? parts[2] : "");
        JsonNode rootNode = callAccountsService("ValidateSubscriptionPurchase", params);
        boolean success = rootNode != null && rootNode.path("Success").asBoolean();
        notifyOutboxHandlers(success ? MESSAGE_VALIDATE_PURCHASE_DONE : MESSAGE_VALIDATE_PURCHASE_ERROR, 0, 0, null);
    }

    /**
     * data is "offerCode|packageName". The server list is used only when it has a live monthly and
     * a live yearly SKU (the screen needs both); otherwise the built-in list is sent.
     */
    private void loadSkus(String data) {
        // The limit of 2 keeps any further "|" in packageName; "promo" alone sends an empty
        // packageName.
        String[] parts = data.split("\\|", 2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("offerCode", parts[0]);
        params.put("packageName", parts.length > 1 ? parts[1] : "");
        JsonNode rootNode = callAccountsService("GetSubscriptionSKUs", params);

        if (rootNode != null && rootNode.path("Success").asBoolean()) {
            JsonNode value = rootNode.path("Value");
            ArrayList<SubscriptionSKUModel> skus = new ArrayList<>();
            boolean hasMonthly = false;
            boolean hasYearly = false;
            // A missing "SubscriptionSKUs" iterates as empty, so no SKU counts and the fallback is
            // sent.
            for (JsonNode node : value.path("SubscriptionSKUs")) {
                SubscriptionSKUModel sku = new SubscriptionSKUModel(node.path("Sku").asText(),
                        node.path("DurationType").asText(), node.path("IsLive").asBoolean());
                // Only live SKUs count, matched without case: a live "Monthly" with a non-live
                // "yearly" leaves hasYearly false and leads to the fallback.
                hasMonthly |= sku.getIsLive() && sku.getDurationType().equalsIgnoreCase("monthly");
                hasYearly |= sku.getIsLive() && sku.getDurationType().equalsIgnoreCase("yearly");
                skus.add(sku);
            }
            if (hasMonthly && hasYearly) {
                // The list sent includes the non-live SKUs too; a missing "PromoText" becomes "".
                notifyOutboxHandlers(MESSAGE_LOAD_SKUS_DONE, 0, 0, new SubscriptionSKUsModel(value.path("PromoText").asText(), skus));
                return;
            }
        }
        // Reached when there was no reply, Success was false, or a live monthly or yearly SKU was
        // absent.
        notifyOutboxHandlers(MESSAGE_LOAD_SKUS_FALLBACK, 0, 0, getBuiltInSkus());
    }

    /**
     * This build's SKUs: the week trial (not live, listed so an owned one is validated), monthly
     * and yearly.
     */
    private SubscriptionSKUsModel getBuiltInSkus() {
        String prefix = "wapo";
        String trial = PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299;
        // The checks run in order and the first true one wins; if none match, the "wapo" names
        // stay.
        if (WapoApplication.isWapaOriginalBuild(mContext)) {
            prefix = "wapa";
            trial = PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299;
        } else if (WapoApplication.isWapoSABuild(mContext)) {
            prefix = "waposa";
            trial = PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99;
        } else if (WapoApplication.isWapaSABuild(mContext)) {
            prefix = "wapasa";
            trial = PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99;
        }
        ArrayList<SubscriptionSKUModel> skus = new ArrayList<>();
        // A waposa build gives waposa_week_trial_then_monthly_99 (not live), then waposa_monthly
        // and waposa_yearly (both live).
        skus.add(new SubscriptionSKUModel(trial, "monthly", false));
        skus.add(new SubscriptionSKUModel(prefix + "_monthly", "monthly", true));
        skus.add(new SubscriptionSKUModel(prefix + "_yearly", "yearly", true));
        return new SubscriptionSKUsModel("", skus);
    }

    /**
     * An error carries the server's reason ("used", "alreadySubscribed", ...) or "" when there
     * was no reply.
     */
    private void applyUpgradeCode(String upgradeCode) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("upgradeCode", upgradeCode);
        JsonNode rootNode = callAccountsService("ApplyUpgradeCode", params);
        if (rootNode != null && rootNode.path("Success").asBoolean()) {
            notifyOutboxHandlers(MESSAGE_APPLY_UPGRADE_CODE_DONE, 0, 0, null);
        } else {
            // A reply with Success false sends its "Value" text, which is "" when that field is
            // missing.
            notifyOutboxHandlers(MESSAGE_APPLY_UPGRADE_CODE_ERROR, 0, 0, rootNode != null ? rootNode.path("Value").asText() : "");
        }
    }
}
