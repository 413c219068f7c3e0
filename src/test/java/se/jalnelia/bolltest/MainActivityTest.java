/*
 * Runs MainActivity under Robolectric with native graphics on a 640×360 landscape screen. It
 * checks that a frame from the prepared recording reaches the picture view, and tests the
 * frame-rate range choice on its own. findPicture is also used by RecordingTest and depends on the
 * layout's nesting: the content view's first child, then that view's first child, then its first
 * child.
 */
package se.jalnelia.bolltest;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Range;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainActivityTest {

    @Test public void startShowsTheCameraPicture() throws Exception {
        // The scene, the recording property and the camera permission are all set up before
        // setup() creates and resumes the activity.
        Host.scene("scene-plain");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView picture = findPicture(c.get());
        // Polls the looper for up to 5 s until the view holds a bitmap drawable.
        assertTrue("a picture from the camera", Host.until(() -> picture.getDrawable() instanceof BitmapDrawable, 5000));
        Bitmap bm = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(640, bm.getWidth());
        assertEquals(360, bm.getHeight());
        // The scene's floor: luma 100 with its orange tint.
        int floor = bm.getPixel(320, 20);
        // The red channel must exceed the blue channel at this floor pixel; the hex value serves
        // as the failure message.
        assertTrue(Integer.toHexString(floor), ((floor >> 16) & 0xff) > (floor & 0xff));
        c.pause().stop().destroy();
    }

    @Test public void chooseFpsPrefersFixedThenHighestFloor() {
        Range<Integer> fixed = new Range<>(30, 30), wide = new Range<>(7, 30), mid = new Range<>(15, 30);
        // With target 30, the fixed 30–30 range wins over wider ranges that contain 30. Without
        // it, 15–30 beats 7–30 for its higher lower bound. A list whose only range does not
        // contain 30 gives null.
        assertEquals(fixed, MainActivity.chooseFps(Arrays.asList(wide, fixed, mid), 30));
        assertEquals(mid, MainActivity.chooseFps(Arrays.asList(wide, mid, new Range<>(60, 60)), 30));
        assertNull(MainActivity.chooseFps(Arrays.asList(new Range<>(60, 60)), 30));
    }

    static ImageView findPicture(MainActivity a) {
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (ImageView) ((android.view.ViewGroup) page.getChildAt(0)).getChildAt(0);
    }
}
