package com.quavovo.hsing.utils;

import com.quavovo.hsing.model.SessionItem;

import java.util.Comparator;

public class SessionItemComparator implements Comparator<SessionItem> {

	// Items with a type above 100 come first, ordered by descending type
	@Override
	public int compare(SessionItem arg0, SessionItem arg1) {
		if(arg0.mType <= 100 && arg1.mType <= 100)
			return 0;
		
		// compare(150, 120) returns -30, so type 150 sorts before 120.
		return arg1.mType - arg0.mType;
	}

}
