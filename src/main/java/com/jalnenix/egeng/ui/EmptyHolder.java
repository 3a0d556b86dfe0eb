/*
 * Declares an empty package-private final class with no members.
 */
package com.jalnenix.egeng.ui;

final class EmptyHolder {
}
