/*
 * Both callbacks replace one volatile static playlist, so the last call wins whichever kind of
 * playlist it carried.
 */
package coom.choppa.lifeinsurance;

/**
 * Stand-in for the playback service, which is not part of this project: it keeps the playlist
 * that the playlist manager hands over and plays nothing.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
