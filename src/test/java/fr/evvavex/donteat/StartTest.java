package fr.evvavex.donteat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheDemoPlacesInSortOrder() {
        ConnectActivity connect = AppRun.launch();
        assertTrue(ShadowToast.showedToast(connect.getString(R.string.demoMsg)));

        RangtActivity main = AppRun.next(connect, RangtActivity.class);
        RecyclerView list = AppRun.list(main, R.id.rvRangt);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cellRangtTitle)).getText().toString());
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.rangAddInputImg)).getDrawable());
        }
        AppRun.idle();
        android.view.Menu m = ((androidx.appcompat.widget.Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        System.out.println("MENU " + m + " " + (m == null ? 0 : m.size()));
        assertEquals(Arrays.asList("Buanderie", "Cave à vin", "Congélateur", "Étagères", "Placard", "Réfrigérateur", "Vrac"), titles);
    }
}
