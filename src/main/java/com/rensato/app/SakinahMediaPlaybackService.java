/*
 * Concrete, empty subclass taking all its playback behavior from SabeeliMediaPlaybackService.
 */
package com.rensato.app;

public final class SakinahMediaPlaybackService extends SabeeliMediaPlaybackService {}
