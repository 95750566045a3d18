/*
 * Holds an arbitrary object inside an Android Binder, so it can travel wherever a Binder is
 * accepted and be read back through getData.
 */
package net.zalriza.app.core;

import android.os.Binder;

public class ObjectWrapperForBinder extends Binder {

    private final Object mData;

    public ObjectWrapperForBinder(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

}
