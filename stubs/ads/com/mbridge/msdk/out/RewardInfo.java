// Stand-in for the Mintegral ad SDK (not the real SDK): how a reward video ended.
package com.mbridge.msdk.out;

public class RewardInfo {

    private final boolean completeView;

    RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    public boolean isCompleteView() {
        return completeView;
    }

    @Override
    public String toString() {
        return "RewardInfo{completeView=" + completeView + "}";
    }
}
