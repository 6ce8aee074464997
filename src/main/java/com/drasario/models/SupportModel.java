package com.drasario.models;

/**
 * Observable for its screen. The screen and controller exchange everything through outbox
 * messages, so it holds no state of its own.
 */
public class SupportModel extends SimpleObservable<SupportModel> {
}
