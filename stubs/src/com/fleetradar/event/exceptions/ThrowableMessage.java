/*
 * Stand-in for the maker's library com.fleetradar, which no registry serves:
 * only the members this project calls, written from their callers.
 */
package com.fleetradar.event.exceptions;

/** An error whose message is meant for the user. */
public class ThrowableMessage extends Exception {
	public ThrowableMessage(String message) {
		super(message);
	}
}
