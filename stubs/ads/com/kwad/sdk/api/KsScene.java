// Stand-in for the Kuaishou ad SDK (not the real SDK): an ad request (position id and count).
package com.kwad.sdk.api;

public class KsScene {

    final long posId;
    final int adNum;
    final boolean needShowMiniWindow;

    private KsScene(Builder builder) {
        posId = builder.posId;
        adNum = builder.adNum;
        needShowMiniWindow = builder.needShowMiniWindow;
    }

    public static class Builder {
        private final long posId;
        /**
         * Defaults to one ad; the stub always returns this many feed ads.
         */
        private int adNum = 1;
        private boolean needShowMiniWindow;

        public Builder(long posId) {
            this.posId = posId;
        }

        public Builder needShowMiniWindow(boolean needShowMiniWindow) {
            this.needShowMiniWindow = needShowMiniWindow;
            return this;
        }

        public Builder adNum(int adNum) {
            this.adNum = adNum;
            return this;
        }

        public KsScene build() {
            return new KsScene(this);
        }
    }
}
