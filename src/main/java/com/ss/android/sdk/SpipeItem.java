package com.ss.android.sdk;

/**
 * An item of the app's own feed that is stored in the local database (see BaseDBHelper.itemToValues).
 */
public abstract class SpipeItem extends ActionSource {
}
