/*
 * Checks what a start from the launcher gives: the demo message, the seven demo places in sort
 * order with a picture on each row, and a single pinned shortcut back to ConnectActivity that a
 * later start does not add to.
 */
package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheDemoPlacesInSortOrder() {
        ConnectActivity connect = AppRun.launch();
        assertTrue(ShadowToast.showedToast(connect.getString(R.string.demoMsg)));

        RangtActivity main = AppRun.next(connect, RangtActivity.class);
        assertEquals(Arrays.asList("Buanderie", "Cave à vin", "Congélateur", "Étagères", "Placard", "Réfrigérateur", "Vrac"),
                AppRun.titles(main, R.id.rvRangt, R.id.cellRangtTitle));
        RecyclerView list = AppRun.list(main, R.id.rvRangt);
        // Only the rows laid out on screen are children, so only those are checked for a picture.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.rangAddInputImg)).getDrawable());
        }
    }

    @Test
    public void theFirstStartPinsTheShortcutOnce() {
        ConnectActivity first = AppRun.launch();
        ShortcutManager shortcuts = first.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        // The first start leaves exactly one pinned shortcut, to ConnectActivity and labelled with
        // the app name.
        assertEquals(1, pinned.size());
        assertEquals(ConnectActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals(first.getString(R.string.app_name), pinned.get(0).getShortLabel().toString());

        // The next start asks for no new one: the one pinned is still the first one asked for.
        AppRun.launch();
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        // assertSame requires the very same object, so the second start neither added nor replaced
        // a shortcut.
        assertSame(pinned.get(0), shortcuts.getPinnedShortcuts().get(0));
    }
}
