// Stand-in for the Google Play services Drive API, keeping files in a local folder.
package com.google.android.gms.drive.events;

public interface OnChangeListener {
  void onChange(ChangeEvent event);
}
