/*
 * Starts MainActivity under Robolectric with the test feeds reset, waits until syncing is idle,
 * and then checks three things: the match list holds exactly as many cards as MatchData.getMatches
 * returns, the first card shows the first item's title, and the subtitle reports that count.
 */
package com.valtedor.tv.siaran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFillsTheListWithMatchDataCards() throws Exception {
        TestFeeds.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestFeeds.awaitSyncIdle();
        RecyclerView list = activity.findViewById(R.id.rvMatches);
        List<MatchItem> expected = MatchData.getMatches(activity);

        assertEquals(expected.size(), list.getAdapter().getItemCount());
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1280, 2000);
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.tvTitle);
        assertEquals(expected.get(0).getTitle(), firstTitle.getText().toString());
        TextView subtitle = activity.findViewById(R.id.tvSubtitle);
        assertTrue(subtitle.getText().toString().contains(expected.size() + " siaran"));
    }
}
