package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The String[] answers of the session service, built and read entry by entry.
 */
class CompanionUtilStringArray {
	private final ArrayList<String> mList;

	CompanionUtilStringArray() {
		mList = new ArrayList<String>();
	}

	CompanionUtilStringArray(String[] array) {
		mList = array == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(array));
	}

	CompanionUtilStringArray add(String value) {
		mList.add(value);
		return this;
	}

	CompanionUtilStringArray add(int value) {
		mList.add(String.valueOf(value));
		return this;
	}

	String[] toArray() {
		return mList.toArray(new String[0]);
	}

	boolean isEmpty() {
		return mList.isEmpty();
	}

	int getInt(int index) {
		return Integer.parseInt(mList.get(index));
	}

	ArrayList<String> get() {
		return new ArrayList<String>(mList);
	}

	/**
	 * Reads a console from the entries guid, name, ip address, port, status.
	 */
	CompanionUtilServerData getServerData() {
		return new CompanionUtilServerData(mList.get(0), mList.get(1), mList.get(2), getInt(3), getInt(4));
	}
}
