package com.jalnenix.egeng.ui;

/** Empty container. */
public final class EmptyContainer extends TeaserRow {
}
