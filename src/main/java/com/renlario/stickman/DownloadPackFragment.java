package com.renlario.stickman;

import android.support.v4.app.Fragment;

/**
 * Declares no members of its own and behaves as a plain support Fragment.
 */
public class DownloadPackFragment extends Fragment {
}
