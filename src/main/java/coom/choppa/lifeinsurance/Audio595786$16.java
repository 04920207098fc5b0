package coom.choppa.lifeinsurance;

/**
 * Passes loaded metadata on to the activity and, on an error, remembers the url
 * of the item that failed.
 */

final class Audio595786$16 implements MetadataReader.MetadataListener {
    Audio595786$16(Audio595786 activity, AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastMetadata metadata) {
        // The metadata is tied to the item captured when this listener was created.
        Audio595786.showStreamInfo(outer, item, metadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only a stream that can't be reached or sends no metadata records its url in lastBadUrl.
        // Every other type is ignored.
        switch (errorType) {
            default:
                break;

            case MetadataReader.ERROR_NOT_A_STREAM:
            case MetadataReader.ERROR_CONNECTION:
                outer.lastBadUrl = url;
                break;
        }
    }

    private final Audio595786 outer;
    private final AudioItem item;

}
