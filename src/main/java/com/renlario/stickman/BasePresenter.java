/*
 * Presenter contract: attach, detach, read its view; attached means non-null view.
 */
package com.renlario.stickman;

public interface BasePresenter <T extends BaseView> {

    void attachView(T view);
    void detachView();
    T getView();

    default boolean isViewAttached() {
        return getView() != null;
    }

}
