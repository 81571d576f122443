/*
 * Checks that the `app_name` string resolved by name at run time has the same id in all three
 * generated R classes and reads as "Jokes".
 */
package com.ss.android.essay.joke;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void handWrittenAndGeneratedRAgreeOnAPinnedName() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The lookup goes by name in the application's package, independent of any R class.
        int id = res.getIdentifier("app_name", "string", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(com.ss.android.essay.media.R.string.app_name, id);
        assertEquals(com.ss.android.essaybase.lib.R.string.app_name, id);
        assertEquals(com.ss.android.essay.base.R.string.app_name, id);
        assertEquals("Jokes", res.getString(com.ss.android.essay.media.R.string.app_name));
    }
}
