/*
 * Launches the app with no recordings and checks what the first start leaves. The record-enabled
 * preference is true, the recorder service has been started and the record folder holds a .nomedia
 * file. The main screen shows the All and Favorites tabs with the empty message. Native graphics
 * mode lets the decor view draw into a real bitmap, which is saved as a PNG for a look at the
 * screen.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Job 1, and the README's start command: the launcher starts the app and the main screen shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    @Test
    public void launchWritesDefaultsStartsServiceAndShowsTheEmptyMainScreen() throws Exception {
        MainActivity activity = launch();

        // The default passed here is false, so the assertion holds only if launch stored true.
        assertTrue(AppUtils.getPreferences(app).getBoolean("enable_record", false));
        // Reads the earliest service start not yet consumed, which must be the recorder service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), service.getComponent().getClassName());
        assertTrue(new File(AppUtils.getRecordDir(app), ".nomedia").exists());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        TextView empty = activity.findViewById(R.id.text_no_record);
        assertEquals(2, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Favorites", tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.msg_no_call_record), empty.getText().toString());

        System.out.println("Main screen: tabs [" + tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText()
                + "], " + empty.getText());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder is absent.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
