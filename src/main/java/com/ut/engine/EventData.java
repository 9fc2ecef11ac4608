/*
 * Holds one event: its type, up to six positional arguments set together through setArg1 or a
 * setArgsN method, and the time the object was created. Each setArgsN overwrites the first N
 * arguments and leaves the later ones as they were, so reusing an instance can mix values from two
 * calls.
 */
package com.ut.engine;

import java.util.Date;

public class EventData {

	private EventType type = null;
	private Object arg1 = null;
	private Object arg2 = null;
	private Object arg3 = null;
	private Object arg4 = null;
	private Object arg5 = null;
	private Object arg6 = null;
	private Object arg7 = null;
	private Object arg8 = null;
	/**
	 * Set at construction and never updated, so it records when the object was made, not when its
	 * fields were set.
	 */
	private Date createTime = new Date();

	public void setType(EventType eventType) {
		type = eventType;
	}

	public EventType getType() {
		return type;
	}

	public void setArg1(Object value) {
		arg1 = value;
	}

	public void setArgs2(Object value1, Object value2) {
		arg1 = value1;
		arg2 = value2;
	}

	public void setArgs3(Object value1, Object value2, Object value3) {
		arg1 = value1;
		arg2 = value2;
		arg3 = value3;
	}

	public void setArgs4(Object value1, Object value2, Object value3, Object value4) {
		arg1 = value1;
		arg2 = value2;
		arg3 = value3;
		arg4 = value4;
	}

	public void setArgs5(Object value1, Object value2, Object value3, Object value4, Object value5) {
		arg1 = value1;
		arg2 = value2;
		arg3 = value3;
		arg4 = value4;
		arg5 = value5;
	}

	public void setArgs6(Object value1, Object value2, Object value3, Object value4, Object value5, Object value6) {
		arg1 = value1;
		arg2 = value2;
		arg3 = value3;
		arg4 = value4;
		arg5 = value5;
		arg6 = value6;
	}

	public Object getArg1() {
		return arg1;
	}

	public Object getArg2() {
		return arg2;
	}

	public Object getArg3() {
		return arg3;
	}

	public Object getArg4() {
		return arg4;
	}

	public Object getArg5() {
		return arg5;
	}

	public Object getArg6() {
		return arg6;
	}

	public Object getArg7() {
		return arg7;
	}

	public Date getCreateTime() {
		return createTime;
	}

}
