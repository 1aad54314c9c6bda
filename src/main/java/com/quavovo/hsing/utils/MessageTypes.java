/*
 * Classifies integer message type codes into two fixed sets, returning true for the listed codes
 * and false for any other.
 */
package com.quavovo.hsing.utils;

public class MessageTypes {
	
	public static boolean isSpecialMessageType(int msgType){
		switch(msgType){
		case 35:
		case 40:
		case 55:
		case 50:
		case 51:
		case 52:
		case 53:
		case 64:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 65:
		case 66:
			return true;
		}
		return false;
	}

	public static boolean isGroupType(int msgType) {
		switch(msgType){
		case 101:
		case 102:
		case 103:
			return true;
		}
		return false;
	}
}
