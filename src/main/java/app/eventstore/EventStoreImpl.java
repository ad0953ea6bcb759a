package app.eventstore;

import backends.BackendLookup;

import events.EventRuntime;

import guard.SyncGuard;

import scheduling.UploadScheduler;

import storage.EventStorage;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class EventStoreImpl
    implements EventScheduler
{

    public static final Logger logger;
    public final BackendLookup backendRegistry;
    public final UploadScheduler uploadScheduler;
    public final Executor executor;
    public final EventStorage eventStorage;
    public final SyncGuard guard;

    /**
     * persistEvent casts eventStorage to SqlEventStore, so the storage passed in must be that
     * type whenever that path runs. The scheduler is given every stored or dropped event.
     */
    public EventStoreImpl(Executor executor, BackendLookup backendRegistry, UploadScheduler uploadScheduler, EventStorage eventStorage, SyncGuard guard)
    {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.uploadScheduler = uploadScheduler;
        this.eventStorage = eventStorage;
        this.guard = guard;
    }

    static 
    {
        logger = Logger.getLogger(EventRuntime.class.getName());
    }
}
