/*
 * Drives the Radio100501 screen through Robolectric to check two Track info outcomes: a dialog for
 * an item whose asset file is missing, and a toast when a restored progress dialog finds no item.
 * Before each test a StreamServer listens on the port of the station's first track URL, and after
 * each test it is closed so the next test can bind that port again.
 */
package com.ixlevan.usaindiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StreamServer;

/** The "file not found" and "no item" steps of Track info, through Radio100501 as its users reach them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoStepsTest {
    private AppHost host;
    private StreamServer server;

    @Before
    public void startStreamServer() throws Exception {
        host = new AppHost();
        // The port follows the first URL of the station's track list, but the served path is
        // always /stream.
        String streamUrl = host.app.getResources().getStringArray(R.array.Radio100501_track_files)[0];
        AppHost.addStreams(streamUrl);
        server = new StreamServer(Uri.parse(streamUrl).getPort(), "/stream", 100, "Stand-in Artist - Song");
    }

    @After
    public void stopStreamServer() throws Exception {
        server.close();
    }

    /**
     * The activity receives only item id 0 and group id 6 from this item, so those two values
     * alone decide the step it runs.
     */
    private static RoboMenuItem trackInfoItem() {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        return item;
    }

    /** A track whose asset file is missing still gets its info dialog, with the item's title and description. */
    @Test
    public void aMissingAssetOpensTheDialogWithTheItemsTexts() {
        Activity activity = host.openFromLauncher("Radio100501").get();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Changing the first item into an asset with a file name the test expects not to find is
        // what sends the step down its missing-file path.
        item.type = AudioItem.TrackType.ASSET;
        item.uri = "missing.mp3";
        activity.onContextItemSelected(trackInfoItem());
        // The dialog appears only after queued work runs, so the test waits until the latest
        // dialog is the support AlertDialog before reading its views.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(item.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText()
                .toString());
        // contains, not equals: the description view may hold more than the item's description.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText()
                .toString().contains(item.description));
    }

    /**
     * The screen turned after a lookup ended but before its progress dialog closed: Android restores that dialog, and
     * no item was saved. Robolectric's activity keeps no managed dialogs, so the test restores it as Android does.
     */
    @Test
    public void aRestoredProgressDialogWithoutItemSaysTrackInfoCouldNotBeGot() {
        ActivityController<? extends Activity> controller = host.openFromLauncher("Radio100501");
        // Recreating rebuilds the activity as a screen turn does; running the queued work
        // afterwards lets it finish starting before dialog 3 is shown.
        controller.recreate();
        host.run();
        controller.get().showDialog(3);
        host.run();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The step must both show the toast and remove dialog 3, so the progress dialog does not
        // stay on screen.
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }
}
