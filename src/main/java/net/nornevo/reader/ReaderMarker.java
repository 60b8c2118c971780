/*
 * Declares an empty public class with no fields or methods.
 */
package net.nornevo.reader;

public class ReaderMarker {
}
