package com.pellatra.yfsgame.util;

import android.content.BroadcastReceiver;

// The billing service's "purchases updated" receiver; AppActivity holds one but creates none.
public abstract class IabBroadcastReceiver extends BroadcastReceiver {
}
