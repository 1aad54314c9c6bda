package com.kymjs.frame.databind;

import mvp.frame.view.base.DataBindModel;

/**
 * Declares no methods; only its type parameters constrain implementers.
 */
public interface DataBinder<T extends DataBindModel, D> {
}
