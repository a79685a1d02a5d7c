package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the phone's hidden telephony interface, declaring only the call the app makes. The
 * phone supplies the real one; Robolectric's android-all 35 copy has no endCall().
 */
public interface ITelephony {
    boolean endCall() throws RemoteException;
}
