/*
 * Shared names: the robot's agent name and the two in-app broadcast actions that link KFAPIs to
 * the chat screen.
 */
package com.zaltetro.lib.utils;

public class KFConstants {
	// The agent name the server gives the robot's messages.
	public static final String ZALTETRO_ROBOT_NAME = "robot";

	// Broadcasts from KFAPIs to the open chat screen.
	public static final String ACTION_MESSAGE = "com.zaltetro.lib.action.MESSAGE";
	public static final String ACTION_SEND_STATUS = "com.zaltetro.lib.action.SEND_STATUS";
}
