/*
 * Marker interface with no methods, typed by a delegate and a data type.
 */
package com.kymjs.frame.databind;

import com.kymjs.frame.view.IDelegate;

public interface DataBinder<T extends IDelegate, D> {
}
