/*
 * Wraps an IToBService and hands asBinder to it.
 */
package com.prilevik.tobservice.impl;

import android.os.IBinder;

import com.prilevik.tobservice.interfaces.IToBService;

/**
 * Hands each call to the IToBService it wraps.
 */
public class ToBServiceProxyImpl implements IToBService {
    /**
     * Never null in use: asBinder calls it directly.
     */
    private final IToBService service;

    public ToBServiceProxyImpl(IToBService service) {
        this.service = service;
    }

    @Override
    public IBinder asBinder() {
        return service.asBinder();
    }
}
