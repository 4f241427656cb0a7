/*
 * Drives the standings dialog of MainActivity under Robolectric, using feeds served through
 * TestFeeds. open() launches the activity, clicks the standings button and keeps the dialog and
 * its row container. The helpers then read rows as groups of text cells, or read a single message
 * text view placed first. Tests switch league tabs, compare tab text colours to find the selected
 * tab, and wait for rows because the table fills in after the click.
 */
package com.valtedor.tv.siaran;

import static com.valtedor.tv.siaran.TestFeeds.put;
import static com.valtedor.tv.siaran.TestFeeds.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the league standings dialog. */
@RunWith(RobolectricTestRunner.class)
public class StandingsTest {
    /**
     * Set by open(). Every helper below reads these, so a test must call open() first.
     */
    private Dialog dialog;
    private LinearLayout rows;

    @Before
    public void setUp() throws Exception {
        // Resets TestFeeds before each test. The second test counts on no standings.json being
        // served until it puts one itself.
        TestFeeds.reset();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the standings button
        // exists and can be clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnStandings).performClick();
        // The dialog opened by the click is taken as the latest dialog Robolectric has seen.
        dialog = ShadowDialog.getLatestDialog();
        rows = dialog.findViewById(R.id.llStandingsContainer);
    }

    private String row(int index) {
        ViewGroup row = (ViewGroup) rows.getChildAt(index);
        StringBuilder text = new StringBuilder();
        // Joins the cell texts with "|", so the header row reads "#|Pasukan|Main|Mata" and a team
        // row reads position, team, played and points.
        for (int i = 0; i < row.getChildCount(); i++) text.append(i > 0 ? "|" : "").append(((TextView) row.getChildAt(i)).getText());
        return text.toString();
    }

    private String message() {
        // Waits until the first child's text no longer starts with the hourglass marker, then
        // returns that text. Used where the container holds one message instead of table rows.
        waitFor(() -> !((TextView) rows.getChildAt(0)).getText().toString().startsWith("⏳"));
        return ((TextView) rows.getChildAt(0)).getText().toString();
    }

    private int textColor(int tabId) {
        return ((TextView) dialog.findViewById(tabId)).getCurrentTextColor();
    }

    @Test
    public void eachTabShowsItsLeagueTableInFeedOrder() throws Exception {
        put("standings.json", "{\"epl\":[{\"pos\":1,\"team\":\"Arsenal\",\"played\":16,\"points\":36},"
                + "{\"pos\":2,\"team\":\"Liverpool\",\"played\":16,\"points\":34}],"
                + "\"laliga\":[{\"pos\":1,\"team\":\"Real Madrid\",\"played\":16,\"points\":38}],\"ucl\":[]}");
        open();
        // Checked before any waiting: the first tab carries the selected text colour as soon as
        // the dialog opens.
        assertEquals(Color.parseColor("#081018"), textColor(R.id.tabLeagueEpl));
        // Three children: the header plus the two teams in the epl array, in feed order.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("#|Pasukan|Main|Mata", row(0));
        assertEquals("1|Arsenal|16|36", row(1));
        assertEquals("2|Liverpool|16|34", row(2));

        dialog.findViewById(R.id.tabLeagueLaLiga).performClick();
        assertEquals(Color.parseColor("#ECEFF1"), textColor(R.id.tabLeagueEpl));
        assertEquals(Color.parseColor("#081018"), textColor(R.id.tabLeagueLaLiga));
        // The laliga array has one team, so there are two children counting the header.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("1|Real Madrid|16|38", row(1));

        dialog.findViewById(R.id.tabLeagueUcl).performClick();
        // An empty ucl array and a msl key absent from the feed both give the same message.
        assertEquals("Tiada data kedudukan untuk liga ini.", message());
        dialog.findViewById(R.id.tabLeagueMsl).performClick();
        assertEquals("Tiada data kedudukan untuk liga ini.", message());

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMissingOrBrokenFeedShowsAMessageAndTheDialogStaysUsable() throws Exception {
        open();
        assertEquals("Gagal memuatkan kedudukan liga. Sila cuba lagi.", message());
        // The feed is replaced between clicks, which shows that each tab click fetches again
        // without the dialog being reopened.
        put("standings.json", "{broken");
        dialog.findViewById(R.id.tabLeagueUcl).performClick();
        assertEquals("Gagal memuatkan kedudukan liga. Sila cuba lagi.", message());
        put("standings.json", "{\"ucl\":[{\"pos\":1,\"team\":\"Bayern\",\"played\":6,\"points\":16}]}");
        dialog.findViewById(R.id.tabLeagueUcl).performClick();
        // After two failures the valid feed still fills the table, with the header plus one team.
        waitFor(() -> rows.getChildCount() == 2);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, rows.getVisibility());
    }
}
