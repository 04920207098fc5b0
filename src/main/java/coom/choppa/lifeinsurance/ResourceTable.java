package coom.choppa.lifeinsurance;

/**
 * Hands the generated resource ids on under the names the views read.
 */
final class ResourceTable {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
