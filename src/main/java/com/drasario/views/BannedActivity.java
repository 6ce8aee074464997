/*
 * Shows a banned account's account ID and both UDIDs, plus a message string from resources passed
 * through WapoApplication.appify. A button opens an e-mail draft whose subject and body carry the
 * account ID, so a reply can be matched to the account. Resume and pause are reported to
 * WapoApplication under the activity's name.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drasario.R;
import com.drasario.WapoApplication;

import de.cketti.mailto.EmailIntentBuilder;

/**
 * Shows the ban details of the account and lets the user write an e-mail about the ban.
 */
public class BannedActivity extends ActionBarActivity {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.banned));

        TextBoxCustom tbcBannedAccountId = (TextBoxCustom) findViewById(R.id.tbcBannedAccountId);
        TextBoxCustom tbcBannedAccountUdid = (TextBoxCustom) findViewById(R.id.tbcBannedUdid);
        TextBoxCustom tbcBannedAccountSudid = (TextBoxCustom) findViewById(R.id.tbcBannedSudid);
        TextBoxCustom tbcBannedMessage = (TextBoxCustom) findViewById(R.id.tbcBanned);

        // All three values are read from WapoApplication on each creation and turned into text
        // with String.valueOf.
        tbcBannedAccountId.setTextBody(String.valueOf(WapoApplication.getAccountId(getApplicationContext())));
        tbcBannedAccountUdid.setTextBody(String.valueOf(WapoApplication.getAccountUdidLegacy(getApplicationContext())));
        tbcBannedAccountSudid.setTextBody(String.valueOf(WapoApplication.getAccountUdidSecure(getApplicationContext())));
        tbcBannedMessage.setTextBody(WapoApplication.appify(this, getResources().getString(R.string.banned_message)));


        ButtonWithImageBoxCustom bwibcEmailUs = (ButtonWithImageBoxCustom) findViewById(R.id.bwibc_send_email);

        // The listener goes on the inner RelativeLayout returned by getButton, not on the custom
        // widget itself.
        bwibcEmailUs.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The leading blank lines leave room to type above the separator. The body holds
                // the account ID and the legacy UDID, but not the secure one.
                String emailBody = "\n\n\n\n------------------------------------------------\nUser ID: " + String.valueOf(WapoApplication.getAccountId(v.getContext()) + "\n\n" +
                        "UDID: " + WapoApplication.getAccountUdidLegacy(v.getContext()));
                // The address is passed through appify before use. The subject carries hashtags
                // and the account ID, and start launches the mail app chooser.
                EmailIntentBuilder.from(BannedActivity.this)
                        .to(WapoApplication.appify(v.getContext(), "banned@support.example"))
                        .subject("#banned #android #id:" + String.valueOf(WapoApplication.getAccountId(v.getContext())))
                        .body(emailBody)
                        .start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        WapoApplication.globalOnResume(getApplicationContext(), "BannedActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "BannedActivity");
    }
}
