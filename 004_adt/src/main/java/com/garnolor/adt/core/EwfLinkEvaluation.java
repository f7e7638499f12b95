/*
 * Possible evaluation outcomes of a link, including an unprocessed state.
 */
package com.garnolor.adt.core;

public enum EwfLinkEvaluation {
    UNPROCESSED, ACCEPTED, REJECTED, SKIPPED, SKIPPED_FAILURE;
}
