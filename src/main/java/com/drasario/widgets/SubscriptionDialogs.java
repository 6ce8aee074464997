/*
 * Builds, without showing, the premium-feature dialogs that free users see when they reach a paid
 * feature; callers such as TravelSearchFragment call show() on the returned dialog. Each method
 * formats a string resource and passes it through WapoApplication.appify; most insert the monthly
 * price read from PrimitiveDataStorage under "kMonthlyIabPrice". Every dialog is cancelable.
 * Dialogs with an upgrade button open SubscriptionsActivity through the application context, while
 * the not-now or OK button only cancels. The Context given is used directly for
 * AlertDialog.Builder, so it has to be one that can display a dialog.
 */
package com.drasario.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.utils.PrimitiveDataStorage;

public class SubscriptionDialogs {
	/**
	 * Meant for users who already have a profile; the message quotes the monthly price and offers
	 * an upgrade or a not-now dismissal.
	 */
	public static AlertDialog PremiumOnly_ExtraPhotosWithProfile(final Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, ctx.getString(R.string.upgrade_to_wapo_x_to_upload_more_than_5_photos_y, PrimitiveDataStorage.getString(ctx, "kMonthlyIabPrice"))))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.upgrade_exclamation), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		// ctx is final so that the anonymous listener can use it. The intent
		           		// carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
		           		// is started from the application context rather than from an Activity.
		           		Intent intentUpgrade = new Intent(ctx.getApplicationContext(), SubscriptionsActivity.class);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           		ctx.getApplicationContext().startActivity(intentUpgrade);
		           }
		       })
		       .setNeutralButton(ctx.getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // cancel() dismisses the dialog and would also fire any cancel listener
		                // the caller sets on it.
		                dialog.cancel();
		           }
		       });

		return builder.create();
	}
	
	/**
	 * Uses the same price-bearing message but has only an OK button, so it offers no path to the
	 * subscription screen before a profile exists.
	 */
	public static AlertDialog PremiumOnly_ExtraPhotosWithoutProfile(final Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, ctx.getString(R.string.upgrade_to_wapo_x_after_create_profile, PrimitiveDataStorage.getString(ctx, "kMonthlyIabPrice"))))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		return builder.create();
	}
	
	/**
	 * This is the one dialog here whose text takes no format arguments; TravelSearchFragment shows
	 * it to non-subscribers until they first pick a travel location.
	 */
	public static AlertDialog PremiumOnly_TravelFirstTime(final Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, ctx.getResources().getString(R.string.travel_is_a_premium_feature_but_you_can_try_it_out)))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });

		return builder.create();
	}
	
	/**
	 * The price is the single format argument of the save-photos string; the buttons match the
	 * other upgrade dialogs.
	 */
	public static AlertDialog PremiumOnly_SavePhotosVideos(final Context ctx){
		String premiumFeatureText = ctx.getString(R.string.sorry_saving_photos_and_videos_is_a_premium_featur, 
												PrimitiveDataStorage.getString(ctx, "kMonthlyIabPrice"));
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, premiumFeatureText))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.upgrade_exclamation), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		Intent intentUpgrade = new Intent(ctx.getApplicationContext(), SubscriptionsActivity.class);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           		ctx.getApplicationContext().startActivity(intentUpgrade);
		           }
		       })
		       .setNeutralButton(ctx.getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		return builder.create();
	}
	
	/**
	 * Uses translate-specific text with the price as its argument, and has the same upgrade and
	 * not-now buttons as the other upgrade dialogs.
	 */
	public static AlertDialog PremiumOnly_Translate(final Context ctx){
		String premiumFeatureText = ctx.getString(R.string.translating_is_a_wapo_x_feature_we_let_you_try_i, 
									PrimitiveDataStorage.getString(ctx, "kMonthlyIabPrice"));
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, premiumFeatureText))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.upgrade_exclamation), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		Intent intentUpgrade = new Intent(ctx.getApplicationContext(), SubscriptionsActivity.class);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           		ctx.getApplicationContext().startActivity(intentUpgrade);
		           }
		       })
		       .setNeutralButton(ctx.getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		return builder.create();
	}
	
	/**
	 * Generic premium text that is not tied to one feature, again with the price as its only
	 * argument.
	 */
	public static AlertDialog PremiumOnly_General(final Context ctx){
		String premiumFeatureText = ctx.getString(R.string.sorry_this_is_a_premium_feature_you_can_upgrade_to, PrimitiveDataStorage.getString(ctx,  "kMonthlyIabPrice"));

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, premiumFeatureText))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.upgrade_exclamation), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		Intent intentUpgrade = new Intent(ctx.getApplicationContext(), SubscriptionsActivity.class);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           		ctx.getApplicationContext().startActivity(intentUpgrade);
		           }
		       })
		       .setNeutralButton(ctx.getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		return builder.create();
	}
	
	/**
	 * loadMoreCount is inserted as given, as the first format argument ahead of the price; passing
	 * "50", for example, puts that text where the resource's first placeholder sits.
	 */
	public static AlertDialog PremiumOnly_LoadMore(final Context ctx, String loadMoreCount){
		String premiumFeatureText = ctx.getString(R.string.load_more_users_is_premium,
							loadMoreCount, PrimitiveDataStorage.getString(ctx,  "kMonthlyIabPrice"));
		// Wapa builds swap in their own string resource but keep the same two arguments in the
		// same order.
		if (WapoApplication.isWapaBuild(ctx)){
			premiumFeatureText = ctx.getString(R.string.load_more_users_is_premium_wapa,
					loadMoreCount, PrimitiveDataStorage.getString(ctx,  "kMonthlyIabPrice"));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(WapoApplication.appify(ctx, premiumFeatureText))
		       .setCancelable(true)
		       .setPositiveButton(ctx.getResources().getString(R.string.upgrade_exclamation), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		Intent intentUpgrade = new Intent(ctx.getApplicationContext(), SubscriptionsActivity.class);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		           		intentUpgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           		ctx.getApplicationContext().startActivity(intentUpgrade);
		           }
		       })
		       .setNeutralButton(ctx.getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		return builder.create();
	}
}
