/*
 * Stand-in for the Spark chart library's adapter (not served): the values a SparkView draws.
 */
package com.robinhood.spark;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class SparkAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object getItem(int index);

    /**
     * Spark's own adapter also has getX, baseline and data-bounds hooks; this one has none.
     */
    public abstract float getY(int index);

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
