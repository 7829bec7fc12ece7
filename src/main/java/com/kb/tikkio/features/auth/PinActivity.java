/*
 * Collects a four-digit PIN on an on-screen keypad. It checks the PIN against PinStorage, or, when
 * no PIN is stored or the forceNewPin extra is true, asks for it twice and saves it. Fingerprint
 * unlock is offered when a PIN exists and the touch-id preference is set.
 * checkFingerprintAvailability turns device state into the fingerprintStatus code, and
 * startFingerprintAuth acts on that code by asking for permission, showing a toast, or opening
 * FingerprintDialog, whose outcome comes back through the FingerprintListener methods. Wrong PINs
 * count down a try counter kept in Prefs, and at zero the PIN data is cleared and the app restarts
 * at the splash screen. Success clears the "PIN being checked" flag set in onCreate and returns
 * RESULT_OK.
 */
package com.kb.tikkio.features.auth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.features.splash.SplashActivity;
import com.kb.tikkio.util.Prefs;
import com.kb.tikkio.util.Strings;
import com.kb.tikkio.views.CustomFontButton;
import com.kb.tikkio.views.CustomFontTextView;
import com.kb.tikkio.views.PinInputView;

public class PinActivity extends BaseActivity
        implements FingerprintListener {

    /**
     * False while the first entry of a new PIN is typed; askRepeatPin sets it and resetPinEntry
     * clears it.
     */
    private boolean confirmingPin = false;
    /**
     * The first entry of a new PIN, kept so confirmPin can compare the repeat against it.
     */
    private String firstPin;
    private PinInputView pinInput;
    private CustomFontTextView titleView;
    /**
     * Created only when startFingerprintAuth reaches status 4. The FingerprintListener methods
     * below dereference it, so they depend on the dialog having been shown first.
     */
    private FingerprintDialog fingerprintDialog;
    private KeyguardManager keyguardManager;
    private FingerprintManagerCompat fingerprintManager;

    // -1 no permission, 0 no hardware, 1 no fingerprints, 2 no lock screen,
    // 3 android version too low, 4 supported
    private int fingerprintStatus;
    /**
     * Read from the intent in onCreate, with false as the default. When true, any stored PIN is
     * ignored and a new one must be chosen.
     */
    private boolean forceNewPin;

    /**
     * Below API 23 it returns early and leaves both managers null. checkFingerprintAvailability
     * tests the version before touching them, so it is safe to call there.
     */
    @SuppressLint("ServiceCast")
    private void initFingerprintServices() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // keyguardManager and fingerprintManager will be assigned only if the sdk version is API 23
        // or above
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(this);
    }

    /**
     * The checks run in a fixed order and the first one that fails sets the code. For example, a
     * device that has a sensor but no secure lock screen gets 2, even if no fingerprints are
     * enrolled.
     */
    private void checkFingerprintAvailability() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.v("denied", "too low version");
            fingerprintStatus = 3;
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Log.v("denied", "no permission");
            fingerprintStatus = -1;
            return;
        }
        if (!keyguardManager.isKeyguardSecure()) {
            Log.v("denied", "lock screen not enabled");
            fingerprintStatus = 2;
            return;
        }

        if (!fingerprintManager.isHardwareDetected()) {
            Log.v("denied", "no hardware");
            fingerprintStatus = 0;
            Log.v("denied", "fingerprints not enabled");
            return;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Log.v("denied", "no fingerprints");
            fingerprintStatus = 1;
            return;
        }
        Log.v("denied", "supported");
        fingerprintStatus = 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_pin);
        // Set before anything else. Only finishWithSuccess clears it again.
        PinStorage.setPinBeingChecked(true);

        forceNewPin = getIntent().getBooleanExtra("forceNewPin", false);

        titleView = (CustomFontTextView) findViewById(R.id.title);
        assert titleView != null;
        if (PinStorage.hasPin() && !forceNewPin) {
            titleView.setText(Strings.getString(R.string.pin_code));
        } else {
            titleView.setText(Strings.getString(R.string.choose_pin_code));
        }
        // The keypad listeners read pinInput only when clicked, so they can be wired up before
        // pinInput is assigned on the next line.
        setupKeypad();
        pinInput = (PinInputView) findViewById(R.id.input_pin);

        // Must run before startFingerprintAuth, which calls checkFingerprintAvailability and needs
        // the managers assigned.
        initFingerprintServices();
        // Opens the fingerprint prompt straight away under the same condition that enables the
        // touch-id key in setupKeypad.
        if (PinStorage.hasPin() && Prefs.hasValue(Strings.getString(R.string.prefs_settings_touch_id))) {
            startFingerprintAuth();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker mTracker = ((TikkioApplication) getApplication()).getTracker();
        if (mTracker != null) {
            mTracker.setScreenName("PinActivity:Pin-code");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 100 is the request code used by startFingerprintAuth. A grant only refreshes
            // fingerprintStatus; the dialog opens on the next call to startFingerprintAuth, not
            // here.
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // recheck availability now that the permission is granted
                    checkFingerprintAvailability();
                } else {
                    fingerprintStatus = -1;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void setupKeypad() {
        CustomFontButton button;
        button = (CustomFontButton) findViewById(R.id.digit_0);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(0);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_1);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(1);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_2);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(2);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_3);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(3);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_4);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(4);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_5);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(5);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_6);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(6);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_7);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(7);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_8);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(8);
            }
        });
        button = (CustomFontButton) findViewById(R.id.digit_9);
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigitEntered(9);
            }
        });
        Button backspaceButton = (Button) findViewById(R.id.digit_backspace);
        assert backspaceButton != null;
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last digit and does nothing on an empty field.
                if (pinInput.getText().length() > 0) {
                    pinInput.setText(pinInput.getText().
                            subSequence(0, pinInput.getText().length() - 1));
                }
            }
        });
        Button touchIdButton = (Button) findViewById(R.id.digit_touch_id);
        assert touchIdButton != null;
        ImageView imageView = (ImageView) findViewById(R.id.image_touch_id);
        assert imageView != null;

        // The touch-id key is clickable only when a PIN is stored and the touch-id preference
        // exists. Otherwise it is disabled and its icon is made invisible, which keeps its place
        // in the layout.
        if (PinStorage.hasPin() && Prefs.hasValue(Strings.getString(R.string.prefs_settings_touch_id))) {
            touchIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFingerprintAuth();
                }
            });
            imageView.setVisibility(View.VISIBLE);
        } else {
            touchIdButton.setEnabled(false);
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    private void onDigitEntered(int digit) {
        // Caps input at four digits. The length check that follows runs after the append, so the
        // fourth digit is acted on at once.
        if (pinInput.getText().length() < 4) {
            pinInput.append("" + digit);
        }
        if (pinInput.getText().length() == 4) {
            // With a stored PIN and no forced reset, four digits are verified. Otherwise the first
            // four go to askRepeatPin and the next four to confirmPin.
            if (PinStorage.hasPin() && !forceNewPin) {
                verifyPin();
            } else {
                if (confirmingPin) {
                    confirmPin();
                } else {
                    askRepeatPin();
                }
            }
        }
    }

    private void askRepeatPin() {
        // Saves the first entry and clears the field. Because confirmingPin is then set, the next
        // full entry goes to confirmPin.
        firstPin = pinInput.getText().toString();
        pinInput.setText("");
        titleView.setText(R.string.repeat_pin);
        Toast.makeText(this, Strings.getString(R.string.repeat_pin),
                Toast.LENGTH_SHORT).show();
        confirmingPin = true;
    }

    private void resetPinEntry() {
        pinInput.setText("");
        confirmingPin = false;
        titleView.setText(Strings.getString(R.string.choose_pin_code));
    }

    private void confirmPin() {
        // The PIN is saved only when both entries match; on a mismatch both must be typed again.
        if (pinInput.getText().toString().equals(firstPin)) {
            PinStorage.savePin(pinInput.getText().toString());
            finishWithSuccess();
        } else {
            Toast.makeText(this, Strings.getString(R.string.pin_codes_are_not_identical_try_again),
                    Toast.LENGTH_SHORT).show();
            resetPinEntry();
        }
    }

    private void startFingerprintAuth() throws SecurityException {
        // The status is recomputed on every call, so changes in permission or settings since the
        // last attempt are picked up.
        checkFingerprintAvailability();
        switch (fingerprintStatus) {
            case -1:
                // The user's answer arrives in onRequestPermissionsResult under code 100.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        100);

                break;
            case 0:
                Toast.makeText(this,
                        Strings.getString(R.string.device_does_not_support_fingerprint_authentication),
                        Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(this,
                        Strings.getString(R.string.no_fingerprints_registered),
                        Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this,
                        Strings.getString(R.string.fingerprint_reading_not_enabled_go_to_settings_to_enable),
                        Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this,
                        Strings.getString(R.string.fingerprint_reading_not_supported_for_your_android_version),
                                Toast.LENGTH_SHORT).show();
                break;
            case 4:
                // all requirements fulfilled
                fingerprintDialog = new FingerprintDialog(this, fingerprintManager);
                fingerprintDialog.show();
                break;
        }
    }

    private void verifyPin() {
        if (PinStorage.verifyPin(pinInput.getText().toString())) {
            finishWithSuccess();
        } else {
            // The stored counter counts down across attempts and app restarts. With no counter
            // stored, the first wrong PIN stores 3. Later wrong PINs store 2, then 1, then 0, so
            // the fourth wrong PIN in a row clears the data. A correct PIN leaves the counter
            // untouched; onSucceeded is where it is removed.
            pinInput.setText("");
            int tries;
            if (Prefs.hasValue(Strings.getString(R.string.prefs_pin_tries))) {
                tries = Integer.parseInt(Prefs.getStringOrNull(Strings.getString(R.string.prefs_pin_tries))) - 1;
                Prefs.putString(Strings.getString(R.string.prefs_pin_tries), tries + "");
            } else {
                tries = 3;
                Prefs.putString(Strings.getString(R.string.prefs_pin_tries), 3 + "");
            }
            if (tries <= 0) {
                // Clears the stored PIN data and restarts the app at the splash screen.
                PinStorage.clearPinData();
                navigateToSplash();
            } else {
                Toast.makeText(this, Strings.getString(R.string.wrong_pin_code) + ", " +
                                tries + " " + Strings.getString(R.string.tries_left_before_logout),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishWithSuccess() {
        // Clears the flag set in onCreate before handing RESULT_OK back to the caller.
        PinStorage.setPinBeingChecked(false);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void navigateToSplash() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        ComponentName cn = intent.getComponent();
        // makeRestartActivityTask clears the current task and starts the splash activity as its
        // new root, so this activity goes away with the task without calling finish.
        Intent mainIntent = Intent.makeRestartActivityTask(cn);
        startActivity(mainIntent);
    }

    @Override
    public void onHelp(CharSequence helpString) {
        fingerprintDialog.showHelp(helpString);
    }

    @Override
    public void onError(CharSequence errString) {
        fingerprintDialog.showError(errString);
    }

    @Override
    public void onFailed() {
        // A fingerprint that is read but not recognised is shown through the dialog's help text,
        // not its error text.
        fingerprintDialog.showHelp(Strings.getString(R.string.fingerprint_not_recognized));
    }

    /**
     * A recognised fingerprint counts the same as a correct PIN, and resets the try counter too.
     */
    @Override
    public void onSucceeded() {
        fingerprintDialog.turnOffAndDismiss();
        Prefs.remove(Strings.getString(R.string.prefs_pin_tries));
        finishWithSuccess();
    }
}
