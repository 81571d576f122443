// Stand-in for the analytics vendor's app-wall ad SDK, which can't be had: the handle that opens its wall.
package com.ss.android.newmedia.ad;

public interface IAdUmengHandle {
    void openUmengHandle();
}
