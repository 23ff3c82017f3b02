/*
 * Declares an empty final class with no fields or methods.
 */
package com.melrevik.bravedynasty;

public final class UnusedStub {
}
