package com.lenovo.tmp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertEquals;
@RunWith(RobolectricTestRunner.class)
public class SanityTest {
    @Test public void appName() {
        assertEquals("File Browser", RuntimeEnvironment.getApplication().getString(com.lenovo.FileBrowser.Pad.R.string.app_name));
        assertEquals("com.lenovo.FileBrowser.Pad", RuntimeEnvironment.getApplication().getPackageName());
    }
}
