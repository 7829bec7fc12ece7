/*
 * Builds the profile and settings screen. It shows the user's name, email, phone, payment card and
 * Facebook state as read from DataHelper, and redraws them in refreshLabels on view creation,
 * resume and refresh. Taps on edit, card, Facebook and logout are handed to the host activity
 * through the listener interfaces, which onAttach casts from the context. The nav-text and
 * fingerprint switches store flags in Prefs. Turning the fingerprint switch on first runs
 * checkFingerprintStatus, which needs the managers set by initServices, and checkFingerprintReady
 * turns the resulting code into a message or a permission request.
 */
package com.kb.tikkio.features.lobby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseFragment;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.paging.NavBarListener;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;

public class ProfileFragment extends BaseFragment implements FragmentLifecycle {

    /**
     * Each of these fields holds the host activity under one of its interfaces. They are set in
     * onAttach and cleared in onDetach.
     */
    private LogoutListener logoutListener;
    private EditListener editListener;
    private CardListener cardListener;
    private NavBarListener navBarListener;
    private FacebookListener facebookListener;
    private CustomFontTextView nameText, emailText, phoneText, cardText, metaText, facebookText, cardEditButton, facebookButton;
    private CustomFontButton cardButton;

    /*fingerprint*/
    private KeyguardManager keyguardManager;
    /**
     * Both managers are set only on Android 6 and up, by initServices. Below that they stay null.
     */
    private FingerprintManagerCompat fingerprintManager;
    /**
     * Holds the result code of the last checkFingerprintStatus run: -1 means no permission, 0 no
     * hardware, 1 nothing enrolled, 2 no secure lock screen, 3 Android older than 6, and 4 ready.
     */
    private int fingerprintStatus;


    /**
     * Called from onViewCreated before any listener can reach the fingerprint check, so the
     * managers are in place when it runs.
     */
    @SuppressLint("ServiceCast")
    private void initServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6 needed for fingerprint permissions
            keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = FingerprintManagerCompat.from(getContext());
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, so exactly one code is
     * stored. The version test comes first because the managers are null below Android 6, and the
     * later steps would throw on them.
     */
    private void checkFingerprintStatus() {
        //fingerprint reading needs android 6
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.v("denied", "too low version");
            fingerprintStatus = 3;
            return;
        }
        //check fingerprint permission
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Log.v("denied", "no permission");
            fingerprintStatus = -1;
            return;
        }
        //check screen lock is in place
        if (!keyguardManager.isKeyguardSecure()) {
            Log.v("denied", "lock screen not enabled");
            fingerprintStatus = 2;
            return;
        }

        //check fingerprint hardware is present
        if (!fingerprintManager.isHardwareDetected()) {
            Log.v("denied", "no hardware");
            fingerprintStatus = 0;
            Log.v("denied", "fingerprints not enabled");
            return;
        }
        //check if fingerprints are enrolled
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Log.v("denied", "no fingerprints");
            fingerprintStatus = 1;
            return;
        }

        //success, supported
        Log.v("denied", "supported");
        fingerprintStatus = 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nav_profile, container, false);
    }

    /**
     * The host activity must implement all five interfaces. If one is missing, its cast throws
     * ClassCastException when the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        cardListener = (CardListener) context;
        logoutListener = (LogoutListener) context;
        navBarListener = (NavBarListener) context;
        editListener = (EditListener) context;
        facebookListener = (FacebookListener) context;
    }

    @Override
    public void onDetach() {
        // Dropping the references keeps the detached fragment from holding on to the activity.
        cardListener = null;
        logoutListener = null;
        navBarListener = null;
        editListener = null;
        facebookListener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        initServices();

        metaText = (CustomFontTextView) v.findViewById(R.id.txt_meta);
        // This button and the edit label next to the card both send the same onCardAction to the
        // host. The wording set in refreshLabels is what tells the user whether it adds or
        // removes.
        cardButton = (CustomFontButton) v.findViewById(R.id.add_remove_card);
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onCardAction();

            }
        });

        nameText = (CustomFontTextView) v.findViewById(R.id.txt_name);
        // Filled here and again in refreshLabels, which runs at the end of this method and on
        // every resume.
        nameText.setText(DataHelper.getUserName());
        ((CustomFontTextView) v.findViewById(R.id.edit_name)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editListener.onEditName();
                    }
                }
        );
        emailText = (CustomFontTextView) v.findViewById(R.id.txt_email);
        emailText.setText(DataHelper.getUserEmail());
        ((CustomFontTextView) v.findViewById(R.id.edit_email)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editListener.onEditEmail();
                    }
                }
        );
        phoneText = (CustomFontTextView) v.findViewById(R.id.txt_phone);
        phoneText.setText(DataHelper.getUserPhone());
        ((CustomFontTextView) v.findViewById(R.id.edit_phone)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editListener.onEditPhone();
                    }
                }
        );

        cardText = (CustomFontTextView) v.findViewById(R.id.txt_card);
        cardEditButton = (CustomFontTextView) v.findViewById(R.id.edit_card);
        cardEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onCardAction();
            }
        });

        ((CustomFontTextView) v.findViewById(R.id.version)).setText("2.3.1");

        ((CustomFontTextView) v.findViewById(R.id.edit_password)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editListener.onEditPassword();
                    }
                }
        );

        facebookText = (CustomFontTextView) v.findViewById(R.id.text_facebook);
        facebookButton = (CustomFontTextView) v.findViewById(R.id.edit_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same callback serves both connecting and disconnecting. refreshLabels
                // changes only the wording.
                facebookListener.onConnectFacebook();
            }
        });

        SwitchCompat pushToggle = (SwitchCompat) v.findViewById(R.id.toggle_push);
        pushToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        SwitchCompat touchIdToggle = (SwitchCompat) v.findViewById(R.id.toggle_touchid);
        // Set before the listener is added, so showing the saved state does not run the readiness
        // check.
        touchIdToggle.setChecked(Prefs.hasValue(Strings.getString(R.string.prefs_settings_touch_id)));
        touchIdToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching off always removes the pref. Switching on checks readiness again,
                // because permission, lock screen or enrollment may change while the screen is
                // open. When the device is not ready, the switch is forced back off.
                if(!isChecked || checkFingerprintReady()) {
                    if (isChecked) {
                        Prefs.putString(Strings.getString(R.string.prefs_settings_touch_id), "1");
                    } else {
                        Prefs.remove(Strings.getString(R.string.prefs_settings_touch_id));
                    }
                } else {
                    // Unchecking here fires the listener again with isChecked false, and that pass
                    // only removes the pref, which the failed attempt never stored.
                    buttonView.setChecked(false);
                }
            }
        });

        SwitchCompat navTextToggle = (SwitchCompat) v.findViewById(R.id.toggle_text_below_nav_icons);
        // The logic is inverted here: the pref is stored when the text is hidden, so no pref means
        // the switch shows as on. It is set before the listener, so the initial state is not
        // reported to the host.
        navTextToggle.setChecked(!Prefs.hasValue(Strings.getString(R.string.prefs_settings_navbar_text)));
        navTextToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Prefs.remove(Strings.getString(R.string.prefs_settings_navbar_text));
                } else {
                    Prefs.putString(Strings.getString(R.string.prefs_settings_navbar_text), "1");
                }
                // The host is told the new state at once, so the nav bar changes while this screen
                // is open.
                navBarListener.setNavBarVisible(isChecked);
            }
        });

        ((CustomFontTextView) v.findViewById(R.id.logout)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logoutListener.onLogout();
                    }
                }
        );

        refreshLabels();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void refresh() {
        // metaText is the first view looked up in onViewCreated, so null means the view is not
        // built yet and there is nothing to redraw.
        if (metaText != null) {
            refreshLabels();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on each resume shows user data that changed while the fragment was paused.
        refreshLabels();
    }

    /**
     * Redraws every label from DataHelper. It does nothing until cardEditButton is set. The card
     * and Facebook views are then used without their own null checks, because onViewCreated
     * assigns them all in the same pass before it first calls this.
     */
    public void refreshLabels() {
        if (cardEditButton != null) {
            if (nameText != null) {
                nameText.setText(DataHelper.getUserName());
            }
            if (emailText != null) {
                emailText.setText(DataHelper.getUserEmail());
            }
            if (phoneText != null) {
                phoneText.setText(DataHelper.getUserPhone());
            }
            if (DataHelper.hasUserCard()) {
                // With a card, the meta text joins the card_with_number string, the card as
                // DataHelper returns it and the newline_is_used_for_payment string. Both card
                // controls switch to remove wording.
                String meta = Strings.getString(R.string.card_with_number) + DataHelper.getUserCard() +
                        Strings.getString(R.string.newline_is_used_for_payment);
                metaText.setText(meta);
                cardEditButton.setText(Strings.getString(R.string.remove));
                cardText.setText(DataHelper.getUserCard());
                cardButton.setText(Strings.getString(R.string.remove_card));
            } else {
                cardText.setText(Strings.getString(R.string.payment_card_missing));
                cardButton.setText(Strings.getString(R.string.add_card));
                metaText.setText(Strings.getString(R.string.you_have_no_cards_added_newline_to_use_for_payment));
                cardEditButton.setText(Strings.getString(R.string.add));
            }
            // Only the wording changes with the connection state. The tap still goes to
            // onConnectFacebook either way.
            if (DataHelper.isFacebookConnected()) {
                facebookText.setText(R.string.disconnect_from_facebook);
                facebookButton.setText(R.string.disconnect);
            } else {
                facebookText.setText(R.string.connect_to_facebook);
                facebookButton.setText(R.string.connect);
            }
        }
    }

    // Container Activity must implement this interface
    interface EditListener {
        /**
         * Each edit label on the profile calls one of these, and the host activity does the
         * editing.
         */
        void onEditName();

        void onEditEmail();

        void onEditPhone();

        void onEditPassword();
    }

    interface LogoutListener {
        void onLogout();
    }

    interface CardListener {
        void onCardAction();
    }

    interface FacebookListener {
        void onConnectFacebook();
    }

    /**
     * Refreshes fingerprintStatus and returns true only for code 4. Every other code shows a short
     * message or asks for the permission, and returns false, so the switch is turned back off.
     */
    private boolean checkFingerprintReady() throws SecurityException {
        boolean ready = false;
        checkFingerprintStatus();
        switch (fingerprintStatus) {
            case -1 : {
                // Asks for the permission with request code 100 and still returns false. Nothing
                // in this class handles the answer, so the user has to flip the switch again after
                // granting it.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.USE_FINGERPRINT}, 100);
                break;
            }
            case 0 : {
                Toast.makeText(getContext(), Strings.getString(R.string.device_does_not_support_fingerprint_authentication), Toast.LENGTH_SHORT).show();
                break;
            }
            case 1 : {
                Toast.makeText(getContext(), Strings.getString(R.string.no_fingerprints_registered), Toast.LENGTH_SHORT).show();
                break;
            }
            case 2 : {
                Toast.makeText(getContext(), Strings.getString(R.string.fingerprint_reading_not_enabled_go_to_settings_to_enable), Toast.LENGTH_SHORT).show();
                break;
            }
            case 3 : {
                Toast.makeText(getContext(), Strings.getString(R.string.fingerprint_reading_not_supported_for_your_android_version), Toast.LENGTH_SHORT).show();
                break;
            }
            case 4 : {
                ready = true;
                break;
            }
        }
        return ready;

    }
}
