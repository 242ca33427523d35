/*
 * Runs RemoteInfoTask against Robolectric's MediaMetadataRetriever shadow, which answers only for
 * tag values registered for a data source. read() starts the task, waits for its background work
 * with get(), then idles the main looper so the callback adds its result to results.
 */
package com.ixlevan.usaindiana;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private final List<TrackInfo> results = new ArrayList<>();

    /**
     * Each call appends exactly one entry to results, so entries line up with the order of the
     * calls.
     */
    private void read(String location) throws Exception {
        RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        });
        task.execute(new String[]{location});
        // get() waits only for the background work; the result callback is posted to the main
        // looper, hence the idle that follows.
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readsTheTagsOfAFileAndNullWhereThereAreNone() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(path), METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(path), METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(path), METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(path), METADATA_KEY_YEAR, "1999");
        read(path);
        // No tags are registered for this path, so the task delivers null.
        read("/sdcard/Music/untagged.mp3");
        assertEquals(2, results.size());
        TrackInfo info = results.get(0);
        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertNull(results.get(1));
    }
}
