/*
 * Offers two ways past the entry screen: phone-number sign-in through FirebaseUI, or going
 * straight to MainActivity with the create-profile button. A successful sign-in result stores the
 * phone number and passes the Firebase user to LoginCreateController. handleMessage reacts to the
 * controller's done and error messages by posting dialogs through mHandler. Both buttons are
 * disabled while sign-in runs and enabled again on failure. The create-profile button first
 * fetches remote config, and mDidTapCreateProfileAlready lets a second tap move on without waiting
 * for that fetch.
 */
package com.drasario.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.LoginCreateController;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.Arrays;
import java.util.List;

public class LoginCreateActivity extends ActionBarActivity implements Handler.Callback {

    private Button btnLogin;
    private Button btnCreateProfile;

    /**
     * Created in onCreate, so it is bound to the main thread; handleMessage posts its dialog work
     * through it.
     */
    private Handler mHandler;
    private LoginCreateController mController;
    /**
     * Request code used to recognise the sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Set by the first create-profile tap while the fetch runs; a second tap or the fetch
     * completion navigates and clears it, and the completion returns early if it is already false.
     */
    private Boolean mDidTapCreateProfileAlready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login_create);

        mHandler = new Handler();
        mController = new LoginCreateController(getApplicationContext());
        mController.addOutboxHandler(new Handler(this));

        btnLogin = (Button) findViewById(R.id.btn_login);
        btnCreateProfile = (Button) findViewById(R.id.btn_create);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(LoginCreateActivity.this).content(R.string.alert_login_purpose)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.log_in)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Both buttons stay disabled until a failed result or a controller
                                // error enables them again.
                                btnLogin.setEnabled(false);
                                btnCreateProfile.setEnabled(false);

                                // Build intent
                                List<AuthUI.IdpConfig> providers = Arrays.asList(
                                        new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build());
                                startActivityForResult(
                                        AuthUI.getInstance()
                                                .createSignInIntentBuilder()
                                                .setProviders(providers)
                                                .build(),
                                        RC_SIGN_IN);
                            }
                        })
                        .show();
            }
        });

        btnCreateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Second tap: go on without waiting for the fetch. Clearing the flag makes the
                // pending completion return early, so MainActivity is started only once.
                if(mDidTapCreateProfileAlready){
                    WapoApplication.gHasShownLoginCreateView = true;
                    finish();
                    Intent intent = new Intent(LoginCreateActivity.this, MainActivity.class);
                    startActivity(intent);
                    mDidTapCreateProfileAlready = false;
                } else {
                    mDidTapCreateProfileAlready = true;

                    // With developer mode on, an expiration of 0 forces a fresh fetch; otherwise
                    // values cached within the last 3600 seconds may be reused.
                    long cacheExpiration = 3600; // 1 hour in seconds.
                    if (WapoApplication.gFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                        cacheExpiration = 0;
                    }
                    WapoApplication.gFirebaseRemoteConfig.fetch(cacheExpiration)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Fetched values are activated only on success, but navigation
                                    // happens either way, so a failed fetch does not hold the user
                                    // on this screen.
                                    if (task.isSuccessful()) {
                                        WapoApplication.gFirebaseRemoteConfig.activateFetched();
                                    }
                                    // A second tap has already moved on to MainActivity.
                                    if (!mDidTapCreateProfileAlready) {
                                        return;
                                    }
                                    WapoApplication.gHasShownLoginCreateView = true;
                                    finish();
                                    Intent intent = new Intent(LoginCreateActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    mDidTapCreateProfileAlready = false;
                                }
                            });
                }
            }
        });
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean retVal = false;

        switch (msg.what) {
            // The dialog is posted to mHandler so it is built on the main thread; MainActivity
            // starts only after OK is tapped.
            case LoginCreateController.MESSAGE_LOGIN_DIGITS_DONE:{
                retVal = true;
                mHandler.post(new Runnable() {
                    public void run() {
                        new MaterialDialog.Builder(LoginCreateActivity.this).content(R.string.alert_loginrestoredprofilesuccess)
                                .positiveText(R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        finish();
                                        Intent intent = new Intent(LoginCreateActivity.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }
                });
            }
            break;
            case LoginCreateController.MESSAGE_LOGIN_DIGITS_ERROR:{
                retVal = true;
                // msg.obj is cast to the error text; "userShouldRegister" gets its own dialog, and
                // any other text is shown after the generic error prefix.
                final String loginDigitsErrorString = (String) msg.obj;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Enables the buttons again that were disabled when sign-in began.
                        Button btnLogin = (Button) findViewById(R.id.btn_login);
                        Button btnCreateProfile = (Button) findViewById(R.id.btn_create);
                        btnLogin.setEnabled(true);
                        btnCreateProfile.setEnabled(true);

                        if(loginDigitsErrorString.equals("userShouldRegister")){
                            new MaterialDialog.Builder(LoginCreateActivity.this).content(R.string.alert_addingloginnoprofilealreadyexists)
                                    .positiveText(R.string.ok)
                                    .show();
                        } else {
                            new MaterialDialog.Builder(LoginCreateActivity.this).content(LoginCreateActivity.this.getString(R.string.aeb) + " : " + loginDigitsErrorString)
                                    .positiveText(R.string.ok)
                                    .show();
                        }
                    }
                });
            }
            break;
            default:
                break;
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_SIGN_IN is the request code you passed into startActivityForResult(...) when starting the sign in flow.
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // resultCode - OK/Cancel: RESULT_OK or RESULT_CANCELED.
            // User cancelled flow: RESULT_CANCELED

            // Sign in succeeded!
            if (resultCode == Activity.RESULT_OK) {
                // Asks for a fresh ID token with force refresh; the returned task is not observed
                // here.
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                firebaseUser.getIdToken(true);

                // The verified phone number is stored before the user is handed to the controller.
                PrimitiveDataStorage.saveString(LoginCreateActivity.this, "kRegisteredDigitsPhoneNumber", response.getPhoneNumber());

                mController.handleMessage(LoginCreateController.MESSAGE_LOGIN_DIGITS, firebaseUser);
            } else {
                // Sign in failed
                btnLogin.setEnabled(true);
                btnCreateProfile.setEnabled(true);

                // A null response means the user backed out of the flow; error codes other than
                // the two checked leave the message empty, so the dialog shows only the prefix and
                // " : ".
                String errorMessage = "";
                if (response == null) {
                    // User pressed back button
                    errorMessage = "Cancelled";
                } else if (response.getErrorCode() == 10) {
                    errorMessage = "No internet";
                } else if (response.getErrorCode() == 20) {
                    errorMessage = "Unknown";
                }

                new MaterialDialog.Builder(LoginCreateActivity.this).content(LoginCreateActivity.this.getString(R.string.aeb) + " : " + errorMessage)
                        .positiveText(R.string.ok)
                        .show();
            }
        }
    }
}
