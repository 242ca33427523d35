/*
 * Holds one track's location, texts, tags and type, and decides identity by location plus title.
 * Parcelling writes all seven strings as one array in a fixed order, and CREATOR reads them back
 * by index, so the two must change together. The EMPTY sentinel has a null location, so it is
 * never the same as any item.
 */
package com.ixlevan.usaindiana;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its location, texts and type. Parcelable, so stations keep it in their
 * instance state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types of a station's track_types array: "stream" is a live stream, "asset" a file in
     * the app's assets (under the playlist's folder), anything else a file to download by its URL.
     */
    public enum TrackType {
        LIVE_STREAM, ASSET, DOWNLOADABLE_FILE;

        static TrackType parse(String type) {
            // Only the exact lowercase "stream" and "asset" match; null, "Stream" or anything else
            // is downloadable.
            if ("stream".equals(type)) {
                return LIVE_STREAM;
            }
            return "asset".equals(type) ? ASSET : DOWNLOADABLE_FILE;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null uri makes isSameAs false for it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.DOWNLOADABLE_FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * The tag fields start empty rather than null and are filled in after construction.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no current item" sentinel; it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a or b gives false.
        return a != null && a.isSameAs(b);
    }

    /** Two items are the same track when they have the same location and title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null titles as equal; a null uri never matches.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.DOWNLOADABLE_FILE;
    }

    /** Whether the location is a network address, worth showing beside the title. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order: uri, title, description, artist, album, year, type name. A null type throws here.
        out.writeStringArray(new String[] { uri, title, description, artist, album, year, type.name() });
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // valueOf throws for a name that is not in TrackType, so the written name must come
            // from this enum.
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
