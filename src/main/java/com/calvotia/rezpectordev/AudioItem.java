/*
 * Describes one playable track and how it can be handled. Type tells local tracks from remote
 * ones, and the item's checks build on that. matches compares uri, title and type, so two
 * separately built items can stand for the same track. The parcel code writes and reads the fields
 * in one fixed order.
 */
package com.calvotia.rezpectordev;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its title, where it is (uri), its description and tags, and its type.
 * Parcelable, so intents and saved state carry it.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The track-type arrays name it in any case: "asset", "file", "url",
     * "stream".
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file at an http(s) address; it can be downloaded to the cache. */
        URL,
        /** A live stream at an http(s) address. */
        STREAM;

        /**
         * Only STREAM counts as live.
         */
        public boolean isLiveStream() {
            return (this == STREAM);
        }

        /**
         * URL and STREAM are remote, while ASSET and FILE are not.
         */
        public boolean isRemote() {
            return (this == URL) || (this == STREAM);
        }

        /**
         * Trims the name and upper-cases it in Locale.US, so " Stream " gives STREAM on any device
         * locale. An unknown name throws IllegalArgumentException, and null throws
         * NullPointerException.
         */
        public static Type of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    /**
     * The constructor never sets artist, album or year. They are filled through the fields or from
     * a parcel.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track": it matches no real track.
     */
    public static AudioItem empty() {
        // Every field is null, type included.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return (type == Type.ASSET);
    }

    /**
     * A remote file that is not a live stream.
     */
    public boolean isDownloadable() {
        // Only URL tracks qualify. STREAM is remote too, but it is excluded.
        return (type == Type.URL);
    }

    /**
     * True for remote tracks, whose uri is worth sharing; an asset's or a file's is not.
     */
    public boolean hasUri() {
        return (type != null) && type.isRemote();
    }

    /**
     * The same track: same uri, title and type. False for null.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so empty().matches(empty()) is true.
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && (type == other.type);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item gives false, and a null second item gives false through matches.
        return (first != null) && first.matches(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as a null string, so it reads back as null.
        out.writeString((type == null) ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads return title, uri and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // The name written by name() is exact, so valueOf is enough here and no trimming is
            // needed.
            item.type = (type == null) ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
