/*
 * Runs one deferred action, chosen by a small integer selector, on up to three objects captured
 * when the runnable was built. Each constructor fixes the selector and the role of each slot.
 * run() switches on the selector, casts the slots to the types that branch expects, performs the
 * action and returns. The branches cover several jobs: completing futures and task sources,
 * releasing audio tracks, setting up a video encoder session, stopping an encoder, registering
 * audio and listener callbacks, and passing Firebase and Flutter plugin results back. The
 * instance's state is final, so it always performs the same action with the same arguments each
 * time it runs.
 */
package app.dispatch;

import playback.ListenerPost;
import playback.CameraSession;
import playback.CameraCallbackHolder;

import util.FirebaseMapper;
import util.MainThreadChecker;
import util.FontProviderLoader;
import util.Log2;

import analytics.AnalyticsState;

import backend.DefaultBackend;

import future.FutureAdapter;

import audio.ExecutorHolder;

import camera.Request;
import camera.SurfaceRequest;
import camera.SurfaceConfig;
import camera.Failure;

import transport.TransportContext;
import transport.TransportEvent;
import transport.DecoratedEvent;

import registry.TransportBackend;

import firebase.AppInstance;

import emoji.FontLoaderTask;

import preconditions.StateChecks;

import scheduling.EventScheduler;
import scheduling.DeferredCall;

import tasks.TaskSource;

import encoding.VideoEncoderSession;

import core.CallbackWrapper;
import core.ExecutorKey;
import core.Stream;
import core.CallbackRegistry;
import core.CallbackRegistryImpl;
import core.Surface2;
import core.Provider;

import holder.ValueHolder;

import store.EventStore;

import sync.SynchronizationGuard;

import executor.SequentialExecutor;

import cast.Session;
import cast.CastCallback;
import cast.CastState;
import cast.CastEvent;
import cast.CastController;
import cast.CastRegistry;
import cast.SessionMap;

import collection.ResultMap;

import futureutil.FailedFuture;
import futureutil.FutureUtils;

import content.ContentSource;

import flash.FlashListener;

import media.Recorder;
import media.CaptureSession;
import media.PlayerState;

import tracking.TrackingState;

import format.Format;

import sessions.SessionManager;

import capture.CaptureProcessor;
import capture.CaptureOutput;

import preview.PreviewProcessor;

import callbacks.MultiCallback;

import datacollection.DataCollectionConfig;

import messaging.MessagingService;

import listeners.SessionCallback;

import streams.StreamCallback;

import recorder.Callback;
import recorder.Task;
import recorder.RecorderCallback;
import recorder.EncoderSessionState;
import recorder.VideoRecorder;
import recorder.MediaSpec;
import recorder.VideoSpec;

import state.StateSnapshot;

import audiosource.AudioSource;
import audiosource.AudioStream;
import audiosource.AudioSourceHolder;
import audiosource.RecordingCallback;

import audiocompat.AudioRecordCompat;

import firebasecore.CorePlugin;
import firebasecore.AppResultBuilder;
import firebasecore.AppResult;
import firebasecore.AppOptions;

import firebasemessaging.MessagingPlugin;

import quirks.DeviceQuirks;

import emojicompat.LoaderCallback;
import emojicompat.Provider2;
import emojicompat.Impl2;
import emojicompat.Wrapper2;

import encoderconfig.EncoderSelection;
import encoderconfig.EncoderResolver;
import encoderconfig.DefaultConfigSupplier;

import encoder.Cache;
import encoder.EncoderTask;
import encoder.VideoEncoderConfig;
import encoder.DataSpace;
import encoder.VideoEncoderConfigBuilder;
import encoder.EncodeError;
import encoder.EncoderCallback;
import encoder.Encoder;
import encoder.EncoderState;
import encoder.SurfaceInput;
import encoder.ListenerNotifier;
import encoder.EncoderHandle;

import collect.Future2;
import collect.Lists;
import collect.ResultList;

import transition.ViewListener;
import transition.TransitionEffect;

import concurrent.CompleterFuture;
import concurrent.Completer;

import listenable.ListenableResult;

import config.Pipeline;

import platform.Size2;
import platform.SurfaceEntry;
import platform.PlatformViewRegistry;

import settings.Config;

import camera2.CaptureParams;
import camera2.Camera2Task;

import sink.ReleaseListener;

import checks.KotlinChecks;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk;
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk;
import androidx.lifecycle.B_2;
import androidx.lifecycle.G_2;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

/** Runs one of several deferred actions, selected by {@code kind}, on up to three captured values. */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 through 28 each have their own case. Any other value,
     * including a negative one, falls through to the default screen-flash branch.
     */
    public final int kind;
    /**
     * Together with second and third, this slot has no fixed type. Each branch casts the slots to
     * its own types, so a value of the wrong type for the chosen kind fails with
     * ClassCastException only when run() executes.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Generic constructor with kind as the last argument. The caller must pass objects whose types
     * and order match what the branch for that kind casts them to.
     */
    public DispatchRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes kind 3. The scheduler, transport context and event go into first, second and third,
     * which is the layout the event-scheduling branch reads.
     */
    public DispatchRunnable(EventScheduler scheduler, TransportContext transportContext, SurfaceConfig surfaceConfig, TransportEvent event) {
        this.kind = 3;
        this.first = scheduler;
        this.second = transportContext;
        this.third = event;
    }

    /**
     * Fixes kind 8. The capture processor's delegate receives the request and the outcome is
     * reported through the completer.
     */
    public DispatchRunnable(CaptureProcessor processor, Request request, Completer completer) {
        this.kind = 8;
        this.first = processor;
        this.second = request;
        this.third = completer;
    }

    /**
     * Fixes kind 11, the preview counterpart of kind 8, with the same slot layout.
     */
    public DispatchRunnable(PreviewProcessor processor, Request request, Completer completer) {
        this.kind = 11;
        this.first = processor;
        this.second = request;
        this.third = completer;
    }

    /**
     * Fixes kind 21. The message and throwable are kept so run() can wrap them in an EncodeError
     * for the callback's onEncodeError.
     */
    public DispatchRunnable(EncoderCallback callback, int code, String message, Throwable error) {
        this.kind = 21;
        this.first = callback;
        this.second = message;
        this.third = error;
    }

    @Override
    public final void run() {
        // Each case returns once its action is done. A branch does not catch every exception
        // itself, and any exception it lets escape reaches whatever thread or executor runs this
        // runnable.
        switch (this.kind) {
            case 0: {
                // Logs that a request listener finished, then drops its future from the monitor's
                // pending list. If the future is not in the list, the list is left unchanged.
                RequestMonitor monitor = (RequestMonitor) this.first;
                // The getClass() calls here and in later branches act only as null checks: they
                // throw NullPointerException on a null reference before any state is changed.
                monitor.getClass();
                RequestListener listener = (RequestListener) this.second;
                Log.d("RequestMonitor", "RequestListener " + listener + " done " + monitor);
                ((List) monitor.pending).remove((CompleterFuture) this.third);
                return;
            }
            case 1: {
                // Feeds freshly fetched results into the capture parameters of the holder's
                // analytics state, then refreshes them from the session's current state.
                CameraCallbackHolder holder = (CameraCallbackHolder) this.first;
                holder.getClass();
                ResultList results = ((Future2) this.second).results();
                AnalyticsState analyticsState = holder.state;
                CameraSession session = analyticsState.session;
                session.getClass();
                CaptureParams params = analyticsState.params;
                params.getClass();
                // The queue is always replaced, even when the result list is empty.
                params.queue = Lists.copyOf(results);
                if (!results.isEmpty()) {
                    // The head and reading change only when results exist. For example, results
                    // [A, B] with reading R give head A and reading R, while an empty result list
                    // keeps the previous head and reading.
                    params.head = (Format) results.get(0);
                    Format reading = (Format) this.third;
                    reading.getClass();
                    params.reading = reading;
                }
                // The current value is computed once, the first time it is null. Later runs keep
                // it even when the queue changes.
                if (params.current == null) {
                    params.current = CaptureParams.findCurrent(session, (Lists) params.queue, (Format) params.head, (Config) params.period);
                }
                // The update runs on every call, whether or not results were present.
                params.update(session.currentState());
                return;
            }
            case 2: {
                // Releases an audio track, then notifies its listener and updates a shared count
                // of pending releases.
                AudioTrack audioTrack = (AudioTrack) this.first;
                Handler handler = (Handler) this.second;
                ReleaseListener releaseListener = (ReleaseListener) this.third;
                // The finally block makes sure the listener post and the count decrement happen
                // even if flush() or release() throws.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // Posts only while the handler's looper thread is still alive. If that thread
                    // has ended, the release listener is not notified.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new ListenerPost(releaseListener, 4));
                    }
                    // The shared lock keeps concurrent releases from losing decrements. For
                    // example, with two pending releases the first to finish leaves a count of 1
                    // and keeps the executor, and the second brings it to 0, which shuts the
                    // executor down.
                    synchronized (ExecutorHolder.lock) {
                        int remaining = ExecutorHolder.pendingReleases - 1;
                        ExecutorHolder.pendingReleases = remaining;
                        // When the last pending release finishes, the shared executor is shut down
                        // and the field is set to null, so later code finds no release executor.
                        if (remaining == 0) {
                            ExecutorService executorService = ExecutorHolder.releaseExecutor;
                            executorService.getClass();
                            executorService.shutdown();
                            ExecutorHolder.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            case 3: {
                // Routes an event to the backend registered under its context's backend name, then
                // stores it through the scheduler's guard.
                TransportContext transportContext = (TransportContext) this.second;
                TransportEvent event = (TransportEvent) this.third;
                EventScheduler scheduler = (EventScheduler) this.first;
                scheduler.getClass();
                Logger logger = EventScheduler.logger;
                // Every Exception raised during lookup, decoration or storage is caught and
                // logged, so scheduling failures never leave this runnable.
                try {
                    TransportBackend backend = scheduler.backendRegistry.get(transportContext.backendName());
                    // An unregistered backend name ends the branch after the warning, and the
                    // event is not stored.
                    if (backend == null) {
                        String message = "Transport backend '" + transportContext.backendName() + "' is not registered";
                        logger.warning(message);
                        // The error is only logged; the exception is created but not thrown.
                        new IllegalArgumentException(message);
                    } else {
                        // The event is decorated by the backend before storing. The store itself
                        // happens inside the guard's critical section through the deferred call.
                        DecoratedEvent decorated = ((DefaultBackend) backend).decorate(event);
                        SynchronizationGuard guard = scheduler.guard;
                        DeferredCall call = new DeferredCall(scheduler, transportContext, decorated, 0);
                        ((EventStore) guard).runCriticalSection(call);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                }
                return;
            }
            case 4: {
                // Calls exactly one callback method: onError when a failure is present, otherwise
                // onSuccess with the list held in the third slot.
                Failure failure = (Failure) this.first;
                CallbackWrapper wrapper = (CallbackWrapper) this.second;
                // A non-null failure takes precedence, and the list is then ignored even if it is
                // present.
                if (failure != null) {
                    wrapper.callback.onError(failure);
                    return;
                } else {
                    wrapper.callback.onSuccess((List) this.third);
                    return;
                }
            }
            case 5: {
                // Finds the first stream whose id equals the given id and hands the observer to
                // that stream's live state.
                ArrayList streams = (ArrayList) this.first;
                G_2 observer = (G_2) this.second;
                String id = (String) this.third;
                // Any IllegalArgumentException raised while searching or registering is swallowed,
                // and the branch ends quietly.
                try {
                    Object found = null;
                    // A linear scan that stops at the first match. For example, with streams whose
                    // ids are "a", "b", "b" and a target of "b", the second stream is used.
                    for (Object candidate : streams) {
                        if (KotlinChecks.areEqual(((Stream) candidate).getId(), id)) {
                            found = candidate;
                            break;
                        }
                    }
                    Stream stream = (Stream) found;
                    // If no stream matches, or the matching stream has no live state, nothing
                    // happens.
                    if (stream != null) {
                        B_2 liveState = stream.getLiveState();
                        if (liveState != null) {
                            liveState.j(observer);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (IllegalArgumentException unused) {
                    return;
                }
            }
            case 6: {
                // Records the new session id on the cast state held by the callback.
                ValueHolder holder = ((CastCallback) this.first).holder;
                String sessionId = (String) this.second;
                CastState castState = (CastState) holder.value;
                castState.sessionId = sessionId;
                CastEvent event = (CastEvent) this.third;
                Session session = event.getSession();
                CastController controller = castState.controller;
                // Only an event that carries a session writes it into the registry under the
                // event's index and marks the controller dirty.
                if (session != null) {
                    CastRegistry registry = controller.registry;
                    int index = event.getIndex();
                    SessionMap sessions = registry.sessions;
                    sessions.entries.put(index, session);
                    controller.dirty = true;
                }
                // The controller is refreshed whether or not a session was stored.
                controller.refresh();
                return;
            }
            case 7: {
                // Same flow as kind 1, but for a recorder's tracking state with Size2 entries and
                // a media-based lookup of the current value.
                Recorder recorder = (Recorder) this.first;
                recorder.getClass();
                ResultList results = ((Future2) this.second).results();
                TrackingState trackingState = recorder.tracking;
                PlayerState player = (PlayerState) trackingState.player;
                player.getClass();
                CaptureParams params = (CaptureParams) trackingState.tracker;
                params.getClass();
                // The queue is replaced on every run. The head and reading change only when
                // results are non-empty, and current is filled only while it is null.
                params.queue = Lists.copyOf(results);
                if (!results.isEmpty()) {
                    params.head = (Size2) results.get(0);
                    Size2 reading = (Size2) this.third;
                    reading.getClass();
                    params.reading = reading;
                }
                if (params.current == null) {
                    params.current = CaptureParams.findCurrentMedia(player, (Lists) params.queue, (Size2) params.head, (CaptureSession) params.period);
                }
                // The refresh always runs, using the player's current state.
                params.refresh(player.currentState());
                return;
            }
            case 8: {
                Request request = (Request) this.second;
                Completer completer = (Completer) this.third;
                // Submits the request to the processor's delegate and reports the outcome through
                // the completer.
                CaptureProcessor processor = (CaptureProcessor) this.first;
                processor.getClass();
                // Success completes the completer with null. A RuntimeException from submit fails
                // the completer instead of escaping the runnable, while an Error still propagates.
                try {
                    processor.delegate.submit(request);
                    completer.set(null);
                    return;
                } catch (RuntimeException e) {
                    completer.setException(e);
                    return;
                }
            }
            // The released flag is read when the runnable runs, not when it is built, so the
            // choice reflects the processor's state at that moment.
            case 9:
                // When the processor is released, the runnable in the second slot runs; otherwise
                // the one in the third slot runs. Exactly one of them runs.
                if (((CaptureProcessor) this.first).released) {
                    Runnable releasedAction = (Runnable) this.second;
                    releasedAction.run();
                    return;
                } else {
                    Runnable activeAction = (Runnable) this.third;
                    activeAction.run();
                    return;
                }
            // Applies the map entry to the capture output through the session manager.
            case 10:
                ((SessionManager) this.first).applyEntry((CaptureOutput) this.second, (Map.Entry) this.third);
                return;
            // Preview counterpart of kind 8: success completes the completer with null, and a
            // RuntimeException from submit fails it.
            case 11: {
                Request request = (Request) this.second;
                Completer completer = (Completer) this.third;
                PreviewProcessor processor = (PreviewProcessor) this.first;
                processor.getClass();
                try {
                    processor.delegate.submit(request);
                    completer.set(null);
                    return;
                } catch (RuntimeException e) {
                    completer.setException(e);
                    return;
                }
            }
            // Preview counterpart of kind 9, choosing between the second and third runnables by
            // the released flag at run time.
            case 12:
                if (((PreviewProcessor) this.first).released) {
                    Runnable releasedAction = (Runnable) this.second;
                    releasedAction.run();
                    return;
                } else {
                    Runnable activeAction = (Runnable) this.third;
                    activeAction.run();
                    return;
                }
            // Handles a messaging intent and then signals completion through the task source.
            case 13: {
                Intent intent = (Intent) this.second;
                TaskSource taskSource = (TaskSource) this.third;
                MessagingService service = (MessagingService) this.first;
                service.getClass();
                // The finally block completes the task source with null even when handleIntent
                // throws. That exception still propagates afterwards.
                try {
                    service.handleIntent(intent);
                    return;
                } finally {
                    // The task always completes with a null result, never with the exception.
                    taskSource.setResult(null);
                }
            }
            // Starts a new video encoder session for a surface request, or ignores the request
            // when it is already serviced or already served by a persistent recording.
            case 14: {
                RecorderCallback callback = (RecorderCallback) this.first;
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.second;
                Provider provider = (Provider) this.third;
                callback.getClass();
                // Any path that breaks out of this labeled block skips session creation and
                // reaches the warning log below.
                ignore: {
                    // A request that has already been serviced goes straight to the warning.
                    if (!surfaceRequest.isServiced()) {
                        VideoEncoderSession current = callback.recorder.encoderSession;
                        int ordinal = ((EncoderSessionState) current.state).ordinal();
                        configure: {
                            // Ordinals 0, 2 and 4 always build a new session; 1 and 3 keep the
                            // current one only when it serves this same request and a persistent
                            // recording is active; any other ordinal throws.
                            if (ordinal != 0) {
                                if (ordinal != 1) {
                                    if (ordinal == 2) {
                                        break configure;
                                    }
                                    if (ordinal != 3) {
                                        if (ordinal != 4) {
                                            throw new IllegalStateException("State " + current.state
                                                    + " is not handled");
                                        }
                                        break configure;
                                    }
                                }
                                // States 1 and 3 keep a session that already serves this request for a persistent recording.
                                if (current.surfaceRequest == surfaceRequest && callback.recorder.hasPersistentRecording()) {
                                    break ignore;
                                }
                            }
                        }
                        // The new session uses the recorder's encoder factory, sequential executor
                        // and IO executor.
                        VideoRecorder videoRecorder = callback.recorder;
                        VideoEncoderSession session = new VideoEncoderSession(videoRecorder.encoderFactory, videoRecorder.sequentialExecutor, videoRecorder.ioExecutor);
                        // Resolves the recorder's media spec and picks an encoder selection for
                        // the camera, that spec and the recorder's encoder profiles.
                        MediaSpec mediaSpec = (MediaSpec) VideoRecorder.resolveSpec(callback.recorder.mediaSpec);
                        Request camera = surfaceRequest.camera;
                        EncoderSelection selection = EncoderResolver.resolve(camera, mediaSpec, callback.recorder.encoderProfiles);
                        VideoSpec videoSpec = mediaSpec.videoSpec;
                        Size resolution = surfaceRequest.resolution;
                        Range frameRateRange = surfaceRequest.frameRateRange;
                        Surface2 profile = selection.profile;
                        // When the selection carries a profile, the config comes from a Pipeline
                        // built with that profile; otherwise it comes from the default supplier.
                        // Both receive the same mime type, provider, video spec, resolution,
                        // camera and frame-rate range.
                        VideoEncoderConfig config = (VideoEncoderConfig) (profile != null
                                ? new Pipeline(selection.mimeType, provider, videoSpec, resolution, profile, camera, frameRateRange)
                                : new DefaultConfigSupplier(selection.mimeType, provider, videoSpec, resolution, camera, frameRateRange)).get();
                        // The data space is overridden only when all three of these hold: the
                        // config's data space is UNSPECIFIED, the recorder flag is set, and the
                        // device quirk is found.
                        boolean quirkEnabled = callback.recorder.dataSpaceQuirkEnabled;
                        if (config.dataSpace == DataSpace.UNSPECIFIED) {
                            MediaCodecDefaultDataSpaceQuirk mediaCodecDefaultDataSpaceQuirk = (MediaCodecDefaultDataSpaceQuirk) DeviceQuirks.all.find(MediaCodecDefaultDataSpaceQuirk.class);
                            if (quirkEnabled && mediaCodecDefaultDataSpaceQuirk != null) {
                                DataSpace standard = DataSpace.STANDARD;
                                // The builder copies every field of the config, then its data
                                // space is replaced with STANDARD. The rebuilt config differs from
                                // the original only in data space.
                                VideoEncoderConfigBuilder builder = new VideoEncoderConfigBuilder();
                                builder.mimeType = config.mimeType;
                                builder.profile = config.profile;
                                builder.inputTimebase = config.inputTimebase;
                                builder.resolution = config.resolution;
                                builder.colorFormat = config.colorFormat;
                                builder.dataSpace = config.dataSpace;
                                builder.frameRate = config.frameRate;
                                builder.captureFrameRate = config.captureFrameRate;
                                builder.iFrameInterval = config.iFrameInterval;
                                builder.bitrate = config.bitrate;
                                builder.dataSpace = standard;
                                config = builder.build();
                            }
                        }
                        // The config is stored on the recorder before the session's configure
                        // outcome is known.
                        callback.recorder.encoderConfig = config;
                        ListenableResult configured;
                        // A fresh session is expected to be in ordinal 0. Any other state produces
                        // an already-failed future instead of throwing.
                        if (((EncoderSessionState) session.state).ordinal() != 0) {
                            IllegalStateException error = new IllegalStateException("configure() shouldn't be called in "
                                    + session.state);
                            configured = new FailedFuture(error, 1);
                        } else {
                            // Marks the session as initializing and ties it to this request before
                            // any of its futures are created.
                            session.state = EncoderSessionState.INITIALIZING;
                            session.surfaceRequest = surfaceRequest;
                            Log2.debug("VideoEncoderSession", "Create VideoEncoderSession: " + session);
                            // The ready and released futures are created before the configure
                            // future, so both exist by the time configuration starts.
                            session.readyFuture = FutureAdapter.getFuture(new Task(session, 0));
                            session.releasedFuture = FutureAdapter.getFuture(new Task(session, 1));
                            // The configure step runs through a deferred call that holds the
                            // session, request and config, and the session callback is attached to
                            // it on the session's executor.
                            CompleterFuture future = FutureAdapter.getFuture(new DeferredCall(session, surfaceRequest, config, 9));
                            FutureUtils.addCallback(future, new SessionCallback(session, 1), (SequentialExecutor) session.executor);
                            // The recorder observes a non-cancellable view of the configure
                            // future.
                            configured = FutureUtils.nonCancellable(future);
                        }
                        // The new session becomes the recorder's current session whatever the
                        // configure outcome, and the result is delivered to the multi-callback on
                        // the recorder's sequential executor.
                        VideoRecorder target = callback.recorder;
                        target.encoderSession = session;
                        FutureUtils.addCallback(configured, new MultiCallback(callback, session, 16), target.sequentialExecutor);
                        return;
                    }
                }
                // Reached when the request was already serviced, or when a state 1 or 3 session
                // already serves this same request for a persistent recording.
                Log2.warn("Recorder",
                        "Ignore the SurfaceRequest " + surfaceRequest + " isServiced: " + surfaceRequest.isServiced() + " VideoEncoderSession: "
                        + callback.recorder.encoderSession + " has been configured with a persistent in-progress recording.");
                return;
            }
            case 15: {
                // The main-thread check runs before any state changes, so a call from another
                // thread leaves the flag and the callback lists untouched.
                StateChecks.check("Surface update cancellation should only occur on main thread.", MainThreadChecker.isMainThread());
                AtomicBoolean cancelled = (AtomicBoolean) this.first;
                // The flag is set before the callback is removed.
                cancelled.set(true);
                Callback callback = (Callback) this.third;
                CallbackRegistry callbackRegistry = (CallbackRegistryImpl) this.second;
                // The callback is removed from both the registry's source list and the registry's
                // own list.
                callbackRegistry.source.callbacks.remove(callback);
                callbackRegistry.callbacks.remove(callback);
                return;
            }
            case 16: {
                AudioSource audioSource = (AudioSource) this.first;
                // A callback and its executor can be attached only while the audio source's state
                // has ordinal 0.
                int ordinal = audioSource.state.ordinal();
                // Ordinals 1 and 2 fail with AssertionError. Any higher ordinal returns without
                // changing anything.
                if (ordinal != 0) {
                    if (ordinal == 1 || ordinal == 2) {
                        throw new AssertionError("The audio recording callback must be registered before the audio source is started.");
                    }
                    return;
                } else {
                    // The executor and callback are stored together, so the callback always has
                    // the executor it was registered with.
                    audioSource.callbackExecutor = (SequentialExecutor) this.second;
                    audioSource.callback = (MultiCallback) this.third;
                    return;
                }
            }
            case 17: {
                AudioStream audioStream = ((AudioSourceHolder) this.first).stream;
                StreamCallback streamCallback = (StreamCallback) this.second;
                SequentialExecutor sequentialExecutor = (SequentialExecutor) this.third;
                // Setting a callback is refused once the stream has started. The stream is then
                // made sure to be open before the fields are written.
                StateChecks.check("AudioStream can not be started when setCallback.", !audioStream.started.get());
                audioStream.ensureOpen();
                audioStream.callback = streamCallback;
                audioStream.callbackExecutor = sequentialExecutor;
                // Below API level 29 (Q), only the callback and executor are stored, and no
                // recording callback is registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RecordingCallback recordingCallback = audioStream.recordingCallback;
                    // An existing recording callback is unregistered before it is registered
                    // again, so repeated calls keep a single registration on the audio record.
                    if (recordingCallback != null) {
                        AudioRecordCompat.unregisterRecordingCallback(audioStream.audioRecord, recordingCallback);
                    }
                    // The recording callback object is created once and reused on later calls.
                    if (audioStream.recordingCallback == null) {
                        audioStream.recordingCallback = new RecordingCallback(audioStream);
                    }
                    // Recording events are delivered on the same sequential executor as the stream
                    // callback.
                    AudioRecordCompat.registerRecordingCallback(audioStream.audioRecord, sequentialExecutor, audioStream.recordingCallback);
                    return;
                }
                return;
            }
            case 18: {
                AppInstance app = (AppInstance) this.second;
                TaskSource taskSource = (TaskSource) this.third;
                ((CorePlugin) this.first).getClass();
                // Builds an app result from the app's name, options, data-collection flag and
                // plugin constants, and delivers it through the task source.
                try {
                    AppResultBuilder builder = new AppResultBuilder();
                    // The deleted-state check runs again before each read of the app, so a
                    // deletion between reads fails the task.
                    app.checkNotDeleted();
                    builder.name = app.name;
                    app.checkNotDeleted();
                    builder.options = CorePlugin.convertOptions(app.options);
                    app.checkNotDeleted();
                    DataCollectionConfig dataCollectionConfig = (DataCollectionConfig) app.dataCollection.get();
                    boolean enabled;
                    // The enabled flag is read while holding the config object's lock.
                    synchronized (dataCollectionConfig) {
                        enabled = dataCollectionConfig.enabled;
                    }
                    builder.dataCollectionEnabled = enabled;
                    // Collects the plugin constants registered for this app before the result is
                    // assembled.
                    Map constants = (Map) FirebaseMapper.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app));
                    AppResult result = new AppResult();
                    String name = builder.name;
                    // A null name, options or constants map throws IllegalStateException. The
                    // catch below turns that into a failed task.
                    if (name == null) {
                        throw new IllegalStateException("Nonnull field \"name\" is null.");
                    }
                    result.name = name;
                    AppOptions options = builder.options;
                    if (options == null) {
                        throw new IllegalStateException("Nonnull field \"options\" is null.");
                    }
                    result.options = options;
                    result.dataCollectionEnabled = builder.dataCollectionEnabled;
                    if (constants == null) {
                        throw new IllegalStateException("Nonnull field \"pluginConstants\" is null.");
                    }
                    result.pluginConstants = constants;
                    taskSource.setResult(result);
                    return;
                } catch (Exception e) {
                    // Every Exception, including the null-field checks, completes the task with
                    // that exception, so the task source always receives either a result or an
                    // exception.
                    taskSource.setException(e);
                    return;
                }
            }
            case 19: {
                Map arguments = (Map) this.second;
                TaskSource taskSource = (TaskSource) this.third;
                ((MessagingPlugin) this.first).getClass();
                // Applies the auto-init setting from the arguments and returns the resulting state
                // in a map.
                try {
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    Object enabled = arguments.get("enabled");
                    // A missing "enabled" key fails here with NullPointerException, and a
                    // non-Boolean value fails with ClassCastException on the next line. Both end
                    // in setException.
                    Objects.requireNonNull(enabled);
                    messaging.setAutoInitEnabled((Boolean) enabled);
                    // The result map holds one entry, under the key "isAutoInitEnabled".
                    AbstractMap result = new ResultMap(0);
                    result.put("isAutoInitEnabled", messaging.e.f());
                    taskSource.setResult(result);
                    return;
                } catch (Exception e) {
                    // Any Exception, whether from FirebaseMessaging or from the argument checks,
                    // completes the task with that exception.
                    taskSource.setException(e);
                    return;
                }
            }
            case 20: {
                FontLoaderTask task = (FontLoaderTask) this.first;
                LoaderCallback loaderCallback = (LoaderCallback) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                task.getClass();
                // Loads the emoji font provider for the task's context and starts loading fonts on
                // the supplied pool.
                try {
                    Provider2 fontProvider = FontProviderLoader.load(task.context);
                    // The loader's executor is replaced under its lock before loading starts, so
                    // the load uses the supplied pool.
                    if (fontProvider != null) {
                        Impl2 loader = (Impl2) fontProvider.loader;
                        synchronized (loader.lock) {
                            loader.executor = threadPoolExecutor;
                        }
                        // The callback is wrapped together with the pool. On this success path the
                        // pool is not shut down here.
                        fontProvider.loader.load(new Wrapper2(loaderCallback, threadPoolExecutor));
                        return;
                    }
                    // A device without a provider fails through the same catch as any other error.
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable th) {
                    // Any failure, including Errors, reports onFailed and shuts down the pool,
                    // which will not be used again.
                    loaderCallback.onFailed(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
            }
            // Wraps the stored message and throwable in an EncodeError and reports it to the
            // callback.
            case 21:
                ((EncoderCallback) this.first).onEncodeError(new EncodeError((String) this.second, (Throwable) this.third));
                return;
            case 22: {
                Encoder encoder = (Encoder) this.first;
                ArrayList buffers = (ArrayList) this.second;
                Runnable afterStop = (Runnable) this.third;
                // Stops the codec unless the encoder has already entered ERROR.
                if (encoder.state != EncoderState.ERROR) {
                    if (!buffers.isEmpty()) {
                        Log2.debug(encoder.tag, "encoded data and input buffers are returned");
                    }
                    // For a surface input whose source is still running on a device without the
                    // crash quirk, the codec is stopped or flushed according to stopOnReset, and
                    // the encoder records that it has been reset. In every other case the codec is
                    // stopped without that mark.
                    if ((encoder.input instanceof SurfaceInput) && !encoder.sourceStopped
                            && DeviceQuirks.all.find(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk.class) == null) {
                        if (encoder.stopOnReset) {
                            Log2.debug(encoder.tag, "mMediaCodec.stop()");
                            encoder.mediaCodec.stop();
                        } else {
                            Log2.debug(encoder.tag, "mMediaCodec.flush()");
                            encoder.mediaCodec.flush();
                        }
                        // Setting this flag makes the later resetCodec() call be skipped.
                        encoder.codecReset = true;
                    } else {
                        Log2.debug(encoder.tag, "mMediaCodec.stop()");
                        encoder.mediaCodec.stop();
                    }
                }
                // The after-stop action runs on every path, including the ERROR state, and before
                // the state is read.
                afterStop.run();
                // The state is read after the after-stop action, so any change that action makes
                // decides what happens next.
                EncoderState previousState = encoder.state;
                // A pending release releases the encoder and skips the reset and restart below.
                if (previousState == EncoderState.PENDING_RELEASE) {
                    encoder.release();
                    return;
                }
                // The codec is reset only when the stop path above did not already mark it as
                // reset.
                if (!encoder.codecReset) {
                    encoder.resetCodec();
                }
                // For example, with PENDING_START_PAUSED, a surface input, a running source, no
                // quirk and stopOnReset false, the codec is flushed, resetCodec is skipped, the
                // state becomes CONFIGURED, and start() is followed by pause().
                encoder.setState(EncoderState.CONFIGURED);
                // A pending start restarts the encoder, and a pending paused start then pauses it
                // immediately.
                if (previousState == EncoderState.PENDING_START || previousState == EncoderState.PENDING_START_PAUSED) {
                    encoder.start();
                    if (previousState == EncoderState.PENDING_START_PAUSED) {
                        encoder.pause();
                    }
                }
                return;
            }
            case 23: {
                Cache cache = (Cache) this.first;
                // Registers an executor for a key and immediately sends that key the cache's
                // current snapshot.
                Map listeners = cache.listeners;
                ExecutorKey executorKey = (ExecutorKey) this.second;
                // The key and executor are null-checked before the map is changed, so a null
                // argument leaves the map untouched.
                executorKey.getClass();
                Executor executor = (Executor) this.third;
                executor.getClass();
                // Registering a key that is already present replaces its executor.
                listeners.put(executorKey, executor);
                StateSnapshot snapshot = cache.snapshot;
                // The snapshot is read once at registration time, so the new listener first
                // receives the state current at that moment.
                executor.execute(new ListenerNotifier(executorKey, snapshot, 2));
                return;
            }
            case 24: {
                Executor executor = (Executor) this.second;
                EncoderCallback encoderCallback = (EncoderCallback) this.third;
                Encoder encoder = ((EncoderHandle) this.first).encoder;
                // Nothing is posted once the encoder is in ERROR.
                if (encoder.state != EncoderState.ERROR) {
                    try {
                        // A null callback throws NullPointerException, which is not caught here
                        // because only a rejected execution is handled.
                        Objects.requireNonNull(encoderCallback);
                        executor.execute(new EncoderTask(encoderCallback, 1));
                        return;
                    } catch (RejectedExecutionException e) {
                        Log2.error(encoder.tag, "Unable to post to the supplied executor.", e);
                        return;
                    }
                }
                return;
            }
            case 25: {
                // Both the container and the effect are null-checked under their parameter names
                // before the view transition is touched.
                ViewGroup viewGroup = (ViewGroup) this.first;
                KotlinChecks.checkParameter(viewGroup, "$container");
                TransitionEffect effect = (TransitionEffect) this.third;
                KotlinChecks.checkParameter(effect, "this$0");
                View view = (View) this.second;
                // The view's transition is ended before the operation's listener is told the
                // effect is complete.
                viewGroup.endViewTransition(view);
                ((ViewListener) effect.operation.listener).onComplete(effect);
                return;
            }
            case 26: {
                // Passes the renderer, latch and frame listener to the renderer's static method e.
                CountDownLatch latch = (CountDownLatch) this.second;
                EglRenderer.e((EglRenderer) this.first, latch, (EglRenderer.FrameListener) this.third);
                return;
            }
            case 27: {
                // Passes the renderer, buffer and frame to the renderer's static method d.
                VideoFrame frame = (VideoFrame) this.third;
                VideoFileRenderer.d((VideoFileRenderer) this.first, (VideoFrame.I420Buffer) this.second, frame);
                return;
            }
            case 28: {
                // Sets the content source for the entry's id and owner in the platform view
                // registry.
                SurfaceEntry entry = (SurfaceEntry) this.first;
                int id = entry.id;
                ContentSource contentSource = (ContentSource) this.third;
                ((PlatformViewRegistry) this.second).setContent(id, entry.owner, contentSource);
                return;
            }
            default: {
                // Handles every kind not listed above as the screen-flash pre-capture step.
                Camera2Task camera2Task = (Camera2Task) this.first;
                camera2Task.getClass();
                Log2.debug("Camera2CapturePipeline", "ScreenFlashTask#preCapture: invoking applyScreenFlashUi");
                long currentTimeMillis = System.currentTimeMillis();
                // The deadline is three seconds after the current time. For example, a current
                // time of 1000 ms gives a deadline of 4000 ms.
                long deadline = TimeUnit.SECONDS.toMillis(3L) + currentTimeMillis;
                // The flash listener is read from the atomic reference when the runnable runs, so
                // the latest value stored there is used.
                FlashListener flashListener = (FlashListener) ((AtomicReference) this.second).get();
                // The screen flash is applied with the deadline and that listener.
                camera2Task.screenFlash.apply(deadline, flashListener);
                ((Completer) this.third).set(null);
                // The completer is set only after apply returns. If apply throws, the completer is
                // left incomplete.
                return;
            }
        }
    }
}
