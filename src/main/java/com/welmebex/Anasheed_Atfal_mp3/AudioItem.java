/*
 * Describes one playlist track and carries it between components as a Parcelable. Type.fromToken
 * turns a track-type token into one of the type constants, or derives the type from the uri's
 * scheme when the token is blank. The is... checks then decide how the player opens the item. A
 * shared empty item stands in where no track exists: isSameItem never matches it, and areSame
 * treats it as equal only to itself through the identity check.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file on the device, a remote file, a live stream or a
 * feed item that has only a web page.
 */
public class AudioItem implements Parcelable {

    /**
     * EMBEDDED is never returned by fromToken; an item gets it only by assignment or from a
     * parcel.
     */
    public enum Type {
        ASSET, LOCAL, REMOTE, STREAM, EMBEDDED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type of a track-type token; a blank token is derived from the uri. */
        static Type fromToken(String token, String uri) {
            // Null counts as blank. Lower-casing with Locale.US lets "FILE" and "File" match
            // "file" whatever the device locale; for example the token " Stream " gives STREAM.
            String t = token == null ? "" : token.trim().toLowerCase(java.util.Locale.US);
            if ("".equals(t)) {
                if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                    t = "url";
                } else if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
                    t = "file";
                } else {
                    t = "asset";
                }
            }
            switch (t) {
                case "file":
                    return LOCAL;
                case "url":
                    return REMOTE;
                case "stream":
                    return STREAM;
                // Any unknown token, such as "podcast", falls back to ASSET, so the item is then
                // looked up among the assets.
                default:
                    return ASSET;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public Type type = Type.ASSET;
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String date;
    public int duration;

    public AudioItem() {
    }

    AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isLocal() {
        return type == Type.LOCAL;
    }

    boolean isEmbedded() {
        return type == Type.EMBEDDED;
    }

    boolean isRemote() {
        // Goes by the uri's scheme, not by type, so a STREAM item with an http(s) uri also counts
        // as remote; isCacheable, by contrast, is true for the REMOTE type only.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    boolean isSameItem(AudioItem o) {
        // Needs a non-null uri, so two items without a uri never match.
        return o != null && o != EMPTY && this != EMPTY && uri != null && uri.equals(o.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must match this write order field for field; the type
        // travels as its enum name.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // valueOf throws for a name that is not one of the constants.
            item.type = Type.valueOf(in.readString());
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
