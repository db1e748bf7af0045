/*
 * Holds a playlist's identity, shared tags and ordered tracks, plus two helpers meant for a worker
 * thread. PlaylistLoader serializes one playlist to a private file in a fixed field order, with
 * nullable strings. PlaylistExpander assembles a playlist from parallel arrays. Both expose
 * volatile flags, so another thread can poll their progress and cancel them. A loader must be
 * constructed with a playlist before save, and load publishes its playlist only after every track
 * has been read.
 */
package com.zaldanor.bhojpurigana;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. The PlaylistManagers save it to and load it from an app-private file
 * through PlaylistLoader, and build its tracks from string arrays through PlaylistExpander.
 */
class Playlist {

    /**
     * id and name are fixed at construction. The tag fields stay mutable so the loader and the
     * expander can set them afterwards.
     */
    final String id;
    final String name;
    /**
     * Carried over from a playlist to the one its expander builds, and saved with it.
     */
    String artist;
    String album;
    String genre;
    String artwork;

    /**
     * Kept in insertion order, which is the order save writes and load reads.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves one playlist to an app-private file, or loads one back. A manager runs it on its worker
     * thread and cancels it from the main thread by setting state to CANCELLED: a load then stops
     * at the next track and keeps nothing, while a save runs to the end.
     */
    static class PlaylistLoader {

        /**
         * CANCELLED stops any later load before it opens the file, but save overwrites it. The
         * next load or save overwrites FAILED.
         */
        enum LoadState {
            IDLE,
            LOADING,
            SAVING,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the main thread writes it while the worker thread loads or saves.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * When the loaded file was last written, in milliseconds since the epoch. The managers
         * measure the playlist's age from it.
         */
        long timestamp;

        /**
         * The playlist to save, or the one load read.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in filename. A missing file throws FileNotFoundException, an
         * unreadable or cut-short one IOException. A cancelled load keeps no playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A loader that was cancelled before starting never opens the file, and it leaves
            // playlist and timestamp as they were.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            // A missing file makes openFileInput throw FileNotFoundException, which is an
            // IOException. Because it happens during resource setup, the catch below still sees it
            // and sets FAILED.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The timestamp is taken as soon as the file opens, so a load that later fails or
                // is cancelled has still updated it.
                timestamp = context.getFileStreamPath(filename).lastModified();
                // Java evaluates arguments left to right, so id is read before name. The fields
                // then follow in the same order save wrote them.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.artist = readString(in);
                loaded.album = readString(in);
                loaded.genre = readString(in);
                loaded.artwork = readString(in);
                int count = in.readInt();
                // Cancellation is checked before each track, so a cancel takes effect within one
                // track. A negative count reads no tracks. A count larger than the tracks actually
                // stored ends in EOFException.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // The four strings are read and passed in the same order save writes them:
                    // url, title, description, trackType.
                    loaded.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Only a load still in LOADING publishes its result. If the main thread set
                // CANCELLED meanwhile, the partly read playlist is discarded and the state stays
                // CANCELLED.
                if (state == LoadState.LOADING) {
                    playlist = loaded;
                    state = LoadState.IDLE;
                }
            } catch (IOException e) {
                // The failure is recorded before rethrowing, so code that polls hasFailed sees it
                // as well as the caller that catches the exception.
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist that load read, or null when it read none.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor to filename, replacing any earlier file.
         */
        void save(Context context, String filename) throws IOException {
            // Set without checking the earlier state, so it replaces CANCELLED or FAILED.
            state = LoadState.SAVING;
            // MODE_PRIVATE opens the file for overwriting, not appending.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.artist);
                writeString(out, playlist.album);
                writeString(out, playlist.genre);
                writeString(out, playlist.artwork);
                // The count goes before the tracks so load knows how many groups of four strings
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.url);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // If the main thread cancelled during the write, CANCELLED is kept rather than reset
            // to IDLE.
            if (state == LoadState.SAVING) {
                state = LoadState.IDLE;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * A null string is written as false alone, any other as true and its UTF text.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            // The flag lets null survive the round trip. writeUTF throws UTFDataFormatException,
            // an IOException, when the text encodes to more than 65535 bytes.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Mirrors writeString: a false flag yields null without reading any text. Reaching the
            // end of the stream throws EOFException.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist with the given id and name from four parallel string arrays, one entry per
     * track: file URL, title, description and track type. The carried fields set on the expander
     * go to the playlist it builds. cancel may be called from another thread while build runs.
     */
    static class PlaylistExpander {

        String artist;
        String album;
        String genre;
        String artwork;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * pending starts true and turns false once build begins. running is true only while build
         * is working. cancelled is never reset, so a cancelled expander stays cancelled.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Stores the array references without copying them. build needs this call first, and every
         * array must be at least as long as files, or build throws ArrayIndexOutOfBoundsException.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the new playlist, or null when the expander was cancelled before it finished.
         */
        Playlist build() {
            pending = false;
            running = true;
            Playlist playlist = new Playlist(id, name);
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            // cancelled is checked for each element. For example, with 100 files and a cancel
            // after the 40th track is added, the loop stops early and build returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // running becomes false before the result is chosen. After that point, isRunning false
            // together with isCancelled true means build returned null.
            running = false;
            // cancelled is read again here, so a cancel that arrives after the loop's last check
            // still yields null.
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * True until build starts.
         */
        boolean isPending() {
            return pending;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
