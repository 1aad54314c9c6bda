/*
 * Row/column key with an enabled flag; equality compares all three fields, while the hash uses
 * only row and column.
 */
package com.quavovo.hsing.utils;

public class PairKey {
	public int row;
	public int column;
	public boolean enabled;
	
	@Override
	public boolean equals(Object paramObject) {
		PairKey pairKey = (PairKey) paramObject;
		return this.enabled == pairKey.enabled && this.row == pairKey.row
				&& this.column == pairKey.column;
	}

	@Override
	public int hashCode() {
		return 10 * this.row + this.column;
	}
}
