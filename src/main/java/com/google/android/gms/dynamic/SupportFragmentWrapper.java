package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;

/**
 * {@link IFragmentWrapper} implementation which delegates functionality to a underlying support library {@link Fragment}
 */
@KeepForSdk
public final class SupportFragmentWrapper extends IFragmentWrapper.Stub {

    private Fragment zza;

    /**
     * Private so that instances come only from wrap, which never passes null, so every method can
     * use zza without a null check.
     */
    private SupportFragmentWrapper(Fragment fragment) {
        this.zza = fragment;
    }

    /**
     * Returns null rather than a wrapper around null, so zzd and zzh report a missing parent or
     * target fragment as null.
     */
    @KeepForSdk
    @RecentlyNullable
    public static SupportFragmentWrapper wrap(Fragment fragment) {
        if (fragment != null) {
            return new SupportFragmentWrapper(fragment);
        }
        return null;
    }

    @RecentlyNonNull
    @Override
    public final IObjectWrapper zza() {
        return ObjectWrapper.wrap(zza.getActivity());
    }

    @Override
    public final void zza(@RecentlyNonNull Intent intent) {
        zza.startActivity(intent);
    }

    @Override
    public final void zza(@RecentlyNonNull Intent intent, int i) {
        zza.startActivityForResult(intent, i);
    }

    @Override
    public final void zza(@RecentlyNonNull IObjectWrapper objectWrapper) {
        // The unwrapped object must be a View or the cast throws; checkNotNull then rejects a null
        // view before it reaches the fragment.
        View view = (View) ObjectWrapper.unwrap(objectWrapper);
        zza.registerForContextMenu(Preconditions.checkNotNull(view));
    }

    @Override
    public final void zza(boolean z) {
        zza.setHasOptionsMenu(z);
    }

    @RecentlyNonNull
    @Override
    public final Bundle zzb() {
        return zza.getArguments();
    }

    @Override
    public final void zzb(@RecentlyNonNull IObjectWrapper objectWrapper) {
        // Same cast and null check as in zza(IObjectWrapper), applied before unregistering.
        View view = (View) ObjectWrapper.unwrap(objectWrapper);
        zza.unregisterForContextMenu(Preconditions.checkNotNull(view));
    }

    @Override
    public final void zzb(boolean z) {
        zza.setMenuVisibility(z);
    }

    @Override
    public final int zzc() {
        return zza.getId();
    }

    @Override
    public final void zzc(boolean z) {
        zza.setRetainInstance(z);
    }

    @RecentlyNullable
    @Override
    public final IFragmentWrapper zzd() {
        // Null when this fragment is not nested inside another fragment.
        return wrap(zza.getParentFragment());
    }

    @Override
    public final void zzd(boolean z) {
        zza.setUserVisibleHint(z);
    }

    @RecentlyNonNull
    @Override
    public final IObjectWrapper zze() {
        return ObjectWrapper.wrap(zza.getResources());
    }

    @Override
    public final boolean zzf() {
        return zza.getRetainInstance();
    }

    @RecentlyNullable
    @Override
    public final String zzg() {
        return zza.getTag();
    }

    @RecentlyNullable
    @Override
    public final IFragmentWrapper zzh() {
        // Null when no target fragment has been set.
        return wrap(zza.getTargetFragment());
    }

    @Override
    public final int zzi() {
        return zza.getTargetRequestCode();
    }

    @Override
    public final boolean zzj() {
        return zza.getUserVisibleHint();
    }

    @RecentlyNonNull
    @Override
    public final IObjectWrapper zzk() {
        return ObjectWrapper.wrap(zza.getView());
    }

    @Override
    public final boolean zzl() {
        return zza.isAdded();
    }

    @Override
    public final boolean zzm() {
        return zza.isDetached();
    }

    @Override
    public final boolean zzn() {
        return zza.isHidden();
    }

    @Override
    public final boolean zzo() {
        return zza.isInLayout();
    }

    @Override
    public final boolean zzp() {
        return zza.isRemoving();
    }

    @Override
    public final boolean zzq() {
        return zza.isResumed();
    }

    @Override
    public final boolean zzr() {
        return zza.isVisible();
    }

}
