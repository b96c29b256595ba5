/*
 * Callbacks for deferring a query with a resolved state, and for undoing that.
 */
package com.talmezo.cdiengage.gui;

import com.talmezo.cdiengage.beans.Query;

public interface OnDeferActionCallback {
    void deferredQuery(Query query, ResolvedState resolvedState);
    void undoDefer(Query query);
}
