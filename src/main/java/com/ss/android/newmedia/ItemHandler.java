package com.ss.android.newmedia;

/** AppData's name for the module that item actions and ads go to (AppData.createItemHandler). */
public interface ItemHandler extends ModuleManager {
}
