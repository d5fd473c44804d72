// Stand-in for the Vivo ad SDK (not the real SDK): reward video request settings.
package com.vivo.mobilead.video;

public class VideoAdParams {

    final String posId;

    private VideoAdParams(String posId) {
        this.posId = posId;
    }

    public static class Builder {
        private final String posId;

        public Builder(String posId) {
            this.posId = posId;
        }

        public VideoAdParams build() {
            return new VideoAdParams(posId);
        }
    }
}
