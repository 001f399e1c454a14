/*
 * Collects in-app purchases from another installed app. onCreate registers a receiver for an
 * answer broadcast, then acts on the install state from IAPUtils: it sends a migrate request for
 * FREE and shows a toast for NONE or TOO_OLD. The answer is read as a string array extra named
 * iaps, with each entry handled as a SKU. The receiver is registered in onCreate and unregistered
 * in onDestroy, so it lives as long as the activity.
 */
package com.renlario.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renlario.stickman.editor2.utils.IAPUtils;

public class PurchaseMigrateActivity extends Activity {
	
	private IAPReceiver mIAPReceiver = new IAPReceiver();
	private static final String TAG = "skeleton.PurchaseMigra";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerReceiver(mIAPReceiver, new IntentFilter("ru.jecklandin.stickman.iap.answer"));
		
		switch (IAPUtils.isStickmanInstalled()) {
			case FREE:
				IAPUtils.sendMigrateIAPRequest();
				break;
			case NONE:
				Toast.makeText(this, "no stickman", Toast.LENGTH_SHORT).show();
				break;
			case TOO_OLD:
				Toast.makeText(this, "too old!", Toast.LENGTH_SHORT).show();
				break;
			case PAID:
				IAPUtils.migrateFromPaid(new Runnable() {
					
					@Override
					public void run() {
						throw new IllegalStateException();
					}
				});
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mIAPReceiver);
	}
	
	private class IAPReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			
			Log.e(TAG, "purchases from Stickman: " + intent.hasExtra("iaps"));

			// A missing extra and an empty array both count as no purchases; otherwise each SKU
			// gets its own toast.
			if (!intent.hasExtra("iaps")) {
				onNoPurchases();
			}
			else {
				String iaps[] = intent.getStringArrayExtra("iaps");
				if (iaps.length == 0) {
					onNoPurchases();
				}
				else {
					for (String iap : iaps) {
						Log.e(TAG, "sku: " + iap);
						onPurchaseReceived(iap);
					}
				}
			}
		}
	}
	
	private void onNoPurchases() {
		Toast.makeText(this, "no purchases", Toast.LENGTH_SHORT).show();
	}
	
	private void onPurchaseReceived(String sku) {
		Toast.makeText(this, "lalala! " + sku, Toast.LENGTH_SHORT).show();
	}
	
}
