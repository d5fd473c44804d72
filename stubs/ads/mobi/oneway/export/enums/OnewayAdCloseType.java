// Stand-in for the Oneway ad SDK (not the real SDK): how a reward video was closed.
package mobi.oneway.export.enums;

public enum OnewayAdCloseType {
    COMPLETED,
    ERROR
}
