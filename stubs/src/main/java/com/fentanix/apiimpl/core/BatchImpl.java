// Part of the stand-in for the content repository server's client API: batches of fetches and of
// saves.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import java.util.ArrayList;
import java.util.List;

public final class BatchImpl {

    private BatchImpl() {
    }

    static final class Item implements BatchItemHandle {
        final IndependentObject object;
        final PropertyFilter filter;
        EngineRuntimeException exception;

        Item(IndependentObject object, PropertyFilter filter) {
            this.object = object;
            this.filter = filter;
        }

        public IndependentObject getObject() {
            return object;
        }

        public boolean hasException() {
            return exception != null;
        }

        public EngineRuntimeException getException() {
            return exception;
        }
    }

    public static final class Retrieving extends RetrievingBatch {
        private final List items = new ArrayList();

        public void add(IndependentObject object, PropertyFilter filter) {
            items.add(new Item(object, filter));
        }

        public void retrieveBatch() {
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.get(i);
                try {
                    item.object.refresh(item.filter);
                    item.exception = null;
                } catch (EngineRuntimeException e) {
                    item.exception = e;
                }
            }
        }

        public List getBatchItemHandles(Object reserved) {
            return new ArrayList(items);
        }
    }

    public static final class Updating extends UpdatingBatch {
        private final RefreshMode refreshMode;
        private final List items = new ArrayList();
        private boolean executed;

        public Updating(RefreshMode refreshMode) {
            this.refreshMode = refreshMode;
        }

        public void add(IndependentlyPersistableObject object, PropertyFilter filter) {
            items.add(new Item(object, filter));
            executed = false;
        }

        public boolean hasPendingExecute() {
            return !executed && !items.isEmpty();
        }

        /** Saves the items in order; the first that fails keeps its exception, which is thrown. */
        public void updateBatch() {
            executed = true;
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.get(i);
                try {
                    ((IndependentlyPersistableObject) item.object).save(refreshMode, item.filter);
                } catch (EngineRuntimeException e) {
                    item.exception = e;
                    throw e;
                }
            }
        }

        public List getBatchItemHandles(Object reserved) {
            return new ArrayList(items);
        }
    }
}
