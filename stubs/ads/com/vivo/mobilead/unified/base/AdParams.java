// Stand-in for the Vivo ad SDK (not the real SDK): banner request settings.
package com.vivo.mobilead.unified.base;

public class AdParams {

    final String posId;
    final int refreshIntervalSeconds;

    private AdParams(Builder builder) {
        posId = builder.posId;
        refreshIntervalSeconds = builder.refreshIntervalSeconds;
    }

    public static class Builder {
        private final String posId;
        private int refreshIntervalSeconds;

        public Builder(String posId) {
            this.posId = posId;
        }

        /**
         * No stub reads this; a real banner refreshes at this interval.
         */
        public Builder setRefreshIntervalSeconds(int seconds) {
            refreshIntervalSeconds = seconds;
            return this;
        }

        public AdParams build() {
            return new AdParams(this);
        }
    }
}
