/*
 * Four app lifecycle states, from running through background and screen-off to stopped.
 */
package com.ut;

/**
 * 应用状态，保存在APP_STATUS中
 */
public enum APPSTATUS {
	RUNNING, IN_BACKGROUND, SCREEN_OFF, STOPPED
}
