/*
 * Ignores every broadcast on devices below API 18 (JELLY_BEAN_MR2) and whenever DKVApplication has
 * no instance yet.
 */
package be.raldavex.dkvbelgium;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BluetoothStateChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		if (DKVApplication.getInstance() == null) {
			return;
		}
		// Only Bluetooth adapter state changes are inspected; other actions fall through.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
		}
	}

}
