// Replacement for the missing in-house library (org.renveno.ctrl), written for this project.
package org.renveno.ctrl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renveno.BaseException;

/**
 * A controller or device state: constant instances held in a global registry by id and by name.
 */
public class State implements java.io.Serializable
	{
	public enum StateLevel {NORMAL, ALARM, ERROR}

	public static class StateException extends BaseException
		{
		public StateException(String message)
			{
			super(message);
			}
		}

	private static final Map<Integer, State> mById = new ConcurrentHashMap<Integer, State>();
	private static final Map<String, State> mByName = new ConcurrentHashMap<String, State>();

	public static final State UNKNOWN = new State("Unknown", 100, StateLevel.ALARM);
	public static final State INIT = new State("Init", 101, StateLevel.NORMAL);
	public static final State READY = new State("Ready", 102, StateLevel.NORMAL);
	public static final State REMOTE = new State("Remote", 103, StateLevel.NORMAL);
	public static final State CLOSING = new State("Closing", 104, StateLevel.NORMAL);
	public static final State COMMUNICATION_ERROR = new State("Communication Error", 105, StateLevel.ALARM);
	public static final State DISABLE = new State("Disable", 106, StateLevel.NORMAL);
	public static final State STARTING = new State("Starting", 107, StateLevel.NORMAL);
	public static final State RUNNING = new State("Running", 108, StateLevel.NORMAL);
	public static final State OFFLINE = new State("Offline", 109, StateLevel.ALARM);
	public static final State BUSY = new State("Busy", 110, StateLevel.NORMAL);
	public static final State FAULT = new State("Fault", 111, StateLevel.ERROR);
	public static final State STOPPED = new State("Stopped", 112, StateLevel.NORMAL);

	private final String mDescription;
	private final int mID;
	private final StateLevel mLevel;

	protected State(String description, int id, StateLevel level)
		{
		mDescription = description;
		mID = id;
		mLevel = level;
		mById.put(id, this);
		mByName.put(normalize(description), this);
		}

	private static String normalize(String name)
		{
		return name.trim().replace('_', ' ').toUpperCase();
		}

	public static State getState(int id)
		{
		return mById.get(id);
		}

	/**
	 * Matches a name such as FORCE_OFF to the description "Force Off".
	 */
	public static State getState(String name)
		{
		return name == null ? null : mByName.get(normalize(name));
		}

	public int getID(){return mID;}
	public String getDescription(){return mDescription;}
	public StateLevel getLevel(){return mLevel;}

	public boolean isStarted()
		{
		return this == READY || this == BUSY || this == RUNNING || this == COMMUNICATION_ERROR;
		}
	public boolean isIdle(){return this == READY;}
	public boolean isReady(){return this == READY;}
	public boolean isActive(){return this == RUNNING || this == BUSY || this == STARTING || this == INIT;}
	public boolean isAlarm(){return mLevel == StateLevel.ALARM;}
	public boolean isError(){return mLevel == StateLevel.ERROR;}
	public boolean isNormal(){return mLevel == StateLevel.NORMAL;}
	/**
	 * True for the states defined outside the framework.
	 */
	public boolean isCustom(){return getClass() != State.class;}

	public void assertIdle() throws StateException
		{
		if (!isIdle())
			throw new StateException("Not idle: " + mDescription);
		}

	/**
	 * Instances are constants, so a state read back from a stream resolves to the registered one.
	 */
	protected Object readResolve()
		{
		State st = mById.get(mID);
		return st == null ? this : st;
		}

	@Override
	public String toString(){return mDescription;}
	}
