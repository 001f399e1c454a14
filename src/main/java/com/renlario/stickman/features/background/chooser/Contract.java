/*
 * Declares the callbacks Presenter uses to report results, progress and list changes to its view.
 */
package com.renlario.stickman.features.background.chooser;

public class Contract {

    public interface  View {
        void onError(String error);

        void onSuccess(String message);

        void toggleProgress(boolean enable);

        void showBgInfo(String s);

        void onBgCreated(String s);

        void updateUI();

        void onBgSelected(String bgName);
    }
}
