// Stand-in for the Oneway ad SDK (not the real SDK): error kinds.
package mobi.oneway.export.enums;

public enum OnewaySdkError {
    /** No ad to serve (OnewaySdk.noFill). */
    NO_FILL
}
