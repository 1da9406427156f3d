package com.cyletec.coreorientation;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Button b = c.get().findViewById(R.id.start_button);
        assertEquals("Start", b.getText().toString());
    }
}
