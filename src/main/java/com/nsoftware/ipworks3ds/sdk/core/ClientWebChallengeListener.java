/*
 * Callback interface with a single method that takes one String.
 */
package com.nsoftware.ipworks3ds.sdk.core;

/**
 * Receives the query string of a challenge callback address.
 */
public interface ClientWebChallengeListener {

    void j(String query);
}
