/*
 * Shows a lock screen that asks for the app passcode. When the entry matches the stored password,
 * it hides the keyboard, records the unlock in application-wide state and tells MainActivity to
 * enter unlocked mode. A LockedModel and LockedController are built and wired to this fragment as
 * listener and outbox handler, but onChange and handleMessage take no action. The stored hint only
 * decides whether the hint view is hidden. Resume and pause are reported to the application's
 * global hooks.
 */
package com.drasario.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.LockedController;
import com.drasario.models.LockedModel;
import com.drasario.models.OnChangeListener;

import java.util.Date;

import moe.banana.support.ToastCompat;

public class LockedFragment extends Fragment implements OnChangeListener<LockedModel>, Handler.Callback {
    private LockedModel mModel;
    private LockedController mController;
    private EditText mEtPassword;
    private Button mBtnGo;
    private TextView mTvHint;
    private TextView mTvProblem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View viewer = inflater.inflate(R.layout.fragment_locked, container, false);

        if(getActivity() != null && getResources() != null) {
            mModel = new LockedModel();
            mModel.addListener(this);

            // Controller messages reach handleMessage through a Handler that uses this fragment as
            // its callback.
            mController = new LockedController(mModel, getActivity().getApplicationContext());
            mController.addOutboxHandler(new Handler(this));

            mEtPassword = viewer.findViewById(R.id.edit_password);

            mBtnGo = viewer.findViewById(R.id.btn_go);
            mBtnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    String password = prefs.getString("edittext_password", "");
                    // The typed text is compared with the stored password ignoring case, so typing
                    // "abc" unlocks a stored "Abc".
                    if (password.equalsIgnoreCase(mEtPassword.getText().toString())) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
                        // mTvProblem is assigned after this listener is set but before any click
                        // can run, so it is set by the time this code runs.
                        mTvProblem.setVisibility(View.GONE);
                        // Updates the application-wide lock state before switching modes; the cast
                        // assumes the host activity is a MainActivity.
                        WapoApplication.gShouldPossiblyShowLockedScreen = false;
                        WapoApplication.gDtLastUnlocked = new Date();
                        ((MainActivity) getActivity()).enterUnlockedMode();
                    } else {
                        // A wrong entry gets a long, centred toast and the visible problem text;
                        // the typed text is left in place.
                        ToastCompat toast = ToastCompat.makeText(getActivity().getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        mTvProblem.setVisibility(View.VISIBLE);
                    }
                }
            });

            mTvHint = viewer.findViewById(R.id.tv_hint);
            mTvProblem = viewer.findViewById(R.id.tv_problem);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String hint = prefs.getString("edittext_password_hint", "");
            // Only whether a hint is stored is checked here; an empty stored hint hides the hint
            // view.
            if(hint.length() == 0){
                mTvHint.setVisibility(View.GONE);
            }
        }

        return viewer;
    }

    /**
     * Required by OnChangeListener; model changes are ignored.
     */
    @Override
    public void onChange(LockedModel model) {

    }

    /**
     * Returns false, so no controller message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean retVal = false;

        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported under the tag "LockedFragment"; onPause uses the same tag.
        WapoApplication.globalOnResume(getActivity().getApplicationContext(), "LockedFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getActivity().getApplicationContext(), "LockedFragment");
    }
}
