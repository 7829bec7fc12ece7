/*
 * Sends the user on from app launch to the lobby or the auth screen, asking for coarse location
 * permission first if it is not yet granted. Either way the permission dialog ends, proceed runs,
 * so a denial only skips the location request. proceed starts a location request when permission
 * is held, resets a pin check left in progress, then picks the lobby if a pin is stored and auth
 * otherwise. Both targets get any "eventObject" extra from the launch intent, and the splash
 * screen then finishes.
 */
package com.kb.tikkio.features.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.kb.tikkio.app.BaseActivity;
import com.kb.tikkio.app.TikkioApplication;
import com.kb.tikkio.features.auth.AuthActivity;
import com.kb.tikkio.features.auth.PinStorage;
import com.kb.tikkio.features.eventlist.EventObject;
import com.kb.tikkio.features.lobby.LobbyActivity;

public class SplashActivity extends BaseActivity {
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the request code passed to requestPermissions in onCreate.
			case 1: {
				// Both outcomes go to proceed, which checks the permission again itself, so a
				// denial still reaches the next screen.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					proceed();
				} else {
					proceed();
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	private void proceed() {
		// The permission is checked here rather than passed in, so the same path works when called
		// from onCreate or from the permission callback.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			//Permission has already been granted
			((TikkioApplication) this.getApplication()).requestLocation();
		}
		// The pin check state is reset before hasPinForUser is read, so the routing choice below
		// sees the cleared pin data.
		if (PinStorage.isPinBeingChecked()) {
			PinStorage.setPinBeingChecked(false);
			PinStorage.clearPinData();
		}

		if (PinStorage.hasPinForUser()) {
			openLobbyActivity();
		}
		else {
			openAuthActivity();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					1);
		} else {
			proceed();
		}
	}

	private void openAuthActivity()
	{
		Intent intent = new Intent(this, AuthActivity.class);
		// The event is forwarded only when the launch intent carries it, and finish removes the
		// splash screen from the back stack.
		if (getIntent().hasExtra("eventObject")) {
			intent.putExtra("eventObject", (EventObject)(getIntent().getExtras().getParcelable("eventObject")));
		}

		startActivity(intent);
		finish();
	}

	private void openLobbyActivity() {
		Intent intent = new Intent(this, LobbyActivity.class);
		if (getIntent().hasExtra("eventObject")) {
			intent.putExtra("eventObject", (EventObject)(getIntent().getExtras().getParcelable("eventObject")));
		}

		startActivity(intent);
		finish();
	}
}
