/*
 * Whenever Firebase reports a new registration token, fetches it, logs it and forwards it to
 * PnoteUtil.UnitySendMessage as OnDeviceTokenReceived.
 */
package com.calvotor.pnote;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PnoteInstanceIDListenerService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    String token = FirebaseInstanceId.getInstance().getToken();
    Log.d("Pnote", "Refreshed token: " + token);
    PnoteUtil.UnitySendMessage("OnDeviceTokenReceived", token);
  }
}
