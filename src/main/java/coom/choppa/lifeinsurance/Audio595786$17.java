package coom.choppa.lifeinsurance;

/**
 * This listener gets the track tags and displays them in the track info dialog.
 */

final class Audio595786$17 implements TrackInfoListener {
    Audio595786$17(Audio595786 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags tags) {
        outer.removeDialog(3);
        Audio595786.clearLastBadUrl(outer);
        outer.trackInfoTitle = item.title;
        // Null tags clear artist, album and year, so values from an earlier track never show in
        // the dialog.
        if (tags != null) {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This field is always cleared here, because tags read by this listener carry no shoutcast
        // data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio595786.composeTrackInfoText(outer);
        // The flag is set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        Audio595786.removeTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    private final Audio595786 outer;
    private final AudioItem item;

}
