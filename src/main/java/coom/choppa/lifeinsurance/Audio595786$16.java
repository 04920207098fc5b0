package coom.choppa.lifeinsurance;

/**
 * Passes loaded metadata on to the activity and, on an error, remembers the path
 * of the item that failed.
 */

final class Audio595786$16 implements MetadataReader.ErrorListener {
    Audio595786$16(Audio595786 audio595786, AudioItem audioitem) {
        super();
        outer = audio595786;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata shoutcastmetadata) {
        // The metadata is tied to the item captured when this listener was created.
        Audio595786.access$3300(outer, item, shoutcastmetadata);
    }

    @Override
    public final void onFilePath(String filepath, int errortype) {
        // Only error types -3 and -1 record the failing path in lastBadUrl. Every other type is
        // ignored.
        switch (errortype) {
            default:
                break;

            case -3:
            case -1:
                outer.lastBadUrl = filepath;
                break;
        }
    }

    private final Audio595786 outer;
    private final AudioItem item;

}
