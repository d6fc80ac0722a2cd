package io.github.albenix.instaeclipse2.utils.toast;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Toast;

import io.github.albenix.instaeclipse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IeToastTest {

    @Test
    public void showsATextAndAStringResource() {
        Application app = RuntimeEnvironment.getApplication();
        IeToast.makeText(app, "Link copied", 0).show();
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        IeToast.makeText(app, R.string.app_name, 1).show();
        assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
