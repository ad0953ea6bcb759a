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
    public final BackendLookup backend;
    public final UploadScheduler eventListener;
    public final Executor executor;
    public final EventStorage transactionHelper;
    public final SyncGuard eventStore;

    /**
     * persistEvent casts transactionHelper to SqlEventStore, so the storage passed in must be that
     * type whenever that path runs. The scheduler is given every stored or dropped event.
     */
    public EventStoreImpl(Executor executor1, BackendLookup backendLookup, UploadScheduler uploadScheduler, EventStorage eventStorage, SyncGuard syncGuard)
    {
        executor = executor1;
        backend = backendLookup;
        eventListener = uploadScheduler;
        transactionHelper = eventStorage;
        eventStore = syncGuard;
    }

    static 
    {
        logger = Logger.getLogger(EventRuntime.class.getName());
    }
}
