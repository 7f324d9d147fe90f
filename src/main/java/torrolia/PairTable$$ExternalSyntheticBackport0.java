/*
 * Declares an empty final class with no fields or methods in the torrolia package.
 */
package torrolia;

public final class PairTable$$ExternalSyntheticBackport0 {}
