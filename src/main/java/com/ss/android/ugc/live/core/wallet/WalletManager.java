/*
 * One shared holder of a diamond count. Because the field is volatile, a value set on one thread
 * is seen by reads on any other thread without locking.
 */
package com.ss.android.ugc.live.core.wallet;

/** The diamonds in the signed-in user's wallet, as the live API last told. */
public class WalletManager {
    private static final WalletManager INSTANCE = new WalletManager();

    private volatile long diamonds;

    public static WalletManager getInstance() {
        return INSTANCE;
    }

    public long getDiamonds() {
        return diamonds;
    }

    public void setDiamonds(long diamonds) {
        this.diamonds = diamonds;
    }
}
