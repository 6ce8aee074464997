/*
 * Contract for message handling, with or without data, and for disposal.
 */
package com.drasario.controllers.boilerplating;

public interface ControllerState
{

	public abstract boolean handleMessage(int messageType);

	public abstract boolean handleMessage(int messageType, Object data);

	public abstract void dispose();
}
