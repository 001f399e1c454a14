/*
 * View side of the presenter pairing: it only receives its presenter.
 */
package com.renlario.stickman;

public interface BaseView<T> {

    void setPresenter(T presenter);

}
