/*
 * Checks how the server list renders the servers stored at launch and how a row tap changes
 * selection. Three cases are covered: one row per stored server with its name, position and logo;
 * the empty-list text; and a tap toggling only the tapped row's `isSelected`.
 */
package com.mineZo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vpn.t20vpn.R;

import org.junit.Test;

public class ServerListTest extends AppTest {

    @Test
    public void launchShowsOneRowPerStoredServer() {
        launch(servers(server("Etisalat WiFi", 443, 6, "a", ""), server("du Home", 443, 6, "a", ""),
                server("Other", 443, 6, "a", "")));

        // With stored servers, the empty-list text is hidden rather than merely blank.
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        assertEquals(3, rowCount());
        String[] names = {"Etisalat WiFi", "du Home", "Other"};
        // The expected logo follows from the name: "Etisalat WiFi" gives `etisalat_wifi`, "du
        // Home" gives `du`, and a name matching neither, such as "Other", gives `default_flag`.
        int[] logos = {R.drawable.etisalat_wifi, R.drawable.du, R.drawable.default_flag};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) row(i, R.id.tv_server_name)).getText().toString());
            // Position text is the zero-based row index, so the third row shows "2".
            assertEquals(String.valueOf(i), ((TextView) row(i, R.id.position_text)).getText().toString());
            // Robolectric's drawable shadow records the resource id the drawable was loaded from,
            // which lets the test compare logos by id.
            assertEquals(logos[i], shadowOf(((ImageView) row(i, R.id.server_logo)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void launchWithoutStoredServersShowsNoServerText() {
        launch(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_server_text).getVisibility());
        assertEquals(0, rowCount());
    }

    @Test
    public void tappingRowTogglesItsSelection() {
        launch(servers(server("du Home", 443, 6, "a", ""), server("Other", 443, 6, "a", "")));

        row(1, R.id.clickable_row).performClick();
        assertTrue(fragment.serversDetailList.get(1).isSelected);
        assertFalse(fragment.serversDetailList.get(0).isSelected);
        // A second tap on the same row clears its selection, so tapping toggles the flag rather
        // than only setting it.
        row(1, R.id.clickable_row).performClick();
        assertFalse(fragment.serversDetailList.get(1).isSelected);
    }
}
