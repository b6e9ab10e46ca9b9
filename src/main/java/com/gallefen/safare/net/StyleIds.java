package com.gallefen.safare.net;

/**
 * The styleable attribute arrays that custom views read.
 */
final class StyleIds {
    private StyleIds() {
    }

    static final class AspectRatioStyleable {
        private AspectRatioStyleable() {
        }

        /** fitMode, heightRatio, parentViewId, widthRatio, in this order (res/values/attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
