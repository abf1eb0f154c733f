/*
 * Splash view contract; FlashActivity implements it to open the main screen.
 */
package com.landefen.app.flash;

public interface IFlashView {

    void gotoMainActivity();
}
