package com.google.android.gms.dynamic;

import java.util.Iterator;

/**
 * Stores the newly created delegate in the helper and runs the actions queued before it existed.
 */
final class zaa implements OnDelegateCreatedListener {
    private final DeferredLifecycleHelper zaa;

    zaa(DeferredLifecycleHelper helper) {
        this.zaa = helper;
    }

    @Override
    public final void onDelegateCreated(LifecycleDelegate delegate) {
        // Stored before the loop so every queued action receives it; clearing afterwards keeps any
        // action from running twice.
        zaa.zaa = delegate;
        Iterator iterator = zaa.zac_2.iterator();
        while (iterator.hasNext()) {
            ((DeferredLifecycleHelper.zaa) iterator.next()).zaa(zaa.zaa);
        }

        zaa.zac_2.clear();
        zaa.zad = null;
    }
}
