/*
 * Unlike android.os.Binder, which ignores linkToDeath for a local object, this binder keeps
 * recipients so that die() can notify them.
 */
package com.prilevik.tobservice.service;

import com.prilevik.tobservice.interfaces.IToBService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the enterprise service that runs on the headset, the component
 * com.prilevik.tobservice/.service.ToBService: a local IToBService binder whose process can die.
 */
public class ToBService extends IToBService.Stub {
    private final List<DeathRecipient> recipients = new ArrayList<>();
    private boolean alive = true;

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        recipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return recipients.remove(recipient);
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    /** The service's process dies: the binder goes dead and each linked recipient is told. */
    public void die() {
        alive = false;
        new ArrayList<>(recipients).forEach(DeathRecipient::binderDied);
    }
}
