package com.ss.android.essay.base.message;

/** An item of a message list (see ListDataManager), told apart by its id. */
public interface ListItem {
    String getId();
}
