package coom.choppa.lifeinsurance;

/**
 * Shows the track info dialog with only the item's title and description.
 */

final class Audio595786$18 implements Runnable {
    Audio595786$18(Audio595786 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio595786.clearLastBadUrl(outer);
        Audio595786.removeTrackInfoDialog(outer);
        // Every tag field is cleared, so nothing from an earlier track carries into the dialog.
        // Only the title and description come from the item.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio595786.composeTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio595786 outer;
    private final AudioItem item;

}
