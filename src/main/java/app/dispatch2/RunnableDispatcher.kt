/*
 * Bundles a target object, an argument and an integer opcode into one Runnable, so that many small
 * jobs can be handed to an executor or handler as the same type. run() picks a branch by opcode,
 * casts target and argument to the types that branch expects, and does the job: updating a session
 * handle and sending a report, passing on intents and results, driving recorder, encoder and
 * audio-source state changes, compressing an image, or adding and removing cache work. A wrong
 * pairing of opcode and object types only shows up when run() executes, as a failed cast. The
 * dispatcher keeps no state beyond its three constructor values; shared state lives in the
 * targets, such as the CodecGate counter guarded by its lock.
 */
package app.dispatch2

import actions.TokenedAction
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaCodec
import android.view.Surface
import audio.AudioSource
import audio.AudioSourceException
import audio.AudioSourceState
import audio.WorkerTask
import bridge.SessionBridge
import cache.Cache
import cache.CacheEntry
import cache.CacheManager
import cache.CacheRequest
import cache.CacheTask
import callbacks.AudioErrorHandler
import callbacks.ResultSink
import codec.CodecGate
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import completion.Completer
import compress.ImageArgs
import config.Settings
import consumers.ErrorConsumer
import debug.DebugLog
import decoding.Decoder
import events.Action
import executor.TaskExecutor
import exif.ExifReader
import formats.ImageFormats
import groups.CallbackGroup
import handlers.FormatHandler
import handles.Handle
import host.SessionHost
import images.ImageTarget
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import log.Log2
import media.Format
import outcome.Futures
import outcome.Outcome
import payload.Payload
import pending.PendingResult
import registry.CallbackRegistry
import registry.CallbackRegistryImpl
import release.Releasable
import release.ReleaseHolder
import results.ResultCallback
import session.Gate
import session.SessionToken
import streaming.Stream
import streaming.StreamEvent
import streaming.Subscription
import streams.StreamHandle
import tasks.IntentSink
import tasks.ResultSupplier
import video.Callback
import video.EncoderEvent
import video.SourceState
import video.StreamMonitor
import video.SurfaceOutput
import video.VideoEncoder
import video.VideoRecorder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/**
 * Runnable that performs one of several small tasks, selected by [opcode],
 * on [target] with [argument].
 */
class RunnableDispatcher(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val opcode: Int,
) : Runnable {

    /**
     * Builds an opcode 0 dispatcher with the host as target and the handle as argument; the token
     * parameter is not stored anywhere.
     */
    constructor(host: SessionHost?, handle: Handle?, token: SessionToken?) : this(host, handle, 0)

    /**
     * Each branch reads only target and argument, so calling run() again repeats the same job with
     * the same objects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (opcode) {
            // Stores the handle on the owner's session, then sends a report stamped with the
            // reporter's current stamp.
            0 -> {
                (target as SessionHost)
                val owner = target.owner
                val session = owner.session
                val handle = argument as Handle?
                session.handle = handle
                val reporter = session.reporter
                val stamp = reporter.currentStamp()
                reporter.send(stamp, 1017, Action(9))
            }
            1 -> {
                (target as SessionHost)
                val gate = argument as Gate
                // The empty synchronized block only waits until no other thread holds the gate's
                // monitor, so any work guarded by that monitor has finished before the report is
                // sent.
                synchronized(gate) {}
                val owner = target.owner
                val session = owner.session
                val reporter = session.reporter
                // The stamp is derived from the tracker's current value cast to Format, so this
                // branch fails if the tracker holds any other type.
                val stamp = reporter.stampFor(reporter.tracker.current as Format)
                reporter.send(stamp, 1020, TokenedAction(stamp, gate, 10))
                // The handle is cleared only after the report has been sent.
                session.handle = null
            }
            2 -> (target as IntentSink).onIntent(argument as Intent?)
            // Any Exception thrown by produce() goes to fail() instead of escaping run(), so the
            // callback always gets exactly one of complete or fail.
            3 -> {
                val callback = argument as ResultCallback
                val supplier = target as ResultSupplier
                try {
                    callback.complete(supplier.produce())
                } catch (e: Exception) {
                    callback.fail(e)
                }
            }
            4 -> {
                val callbacks: MutableSet<Any?> = HashSet()
                val disposingGroup = target as CallbackGroup?
                if (disposingGroup != null) {
                    callbacks.addAll(disposingGroup.callbacks)
                }
                (argument as ReleaseHolder).releasable as Releasable
            }
            5 -> {
                val recorder = target as VideoRecorder
                val previous = recorder.videoSourceState
                // The new state is stored before the comparison, and the old value is kept in
                // previous so that a repeated state only logs and changes nothing else.
                val state = argument as SourceState?
                recorder.videoSourceState = state
                if (previous != state) {
                    Log2.debug("Recorder", "Video source has transitioned to state: $state")
                    if (state == SourceState.INACTIVE) {
                        // With no recording in progress, the recorder cancels any pending stop,
                        // drops it and finishes the stop at once; otherwise it marks the stop as
                        // pending and stops the active encoder if that has not finished.
                        if (recorder.inProgress == null) {
                            val pendingStop = recorder.pendingStop
                            if (pendingStop != null) {
                                // The cancelled flag makes this idempotent: a stop that is already
                                // cancelled does not have its future cancelled a second time.
                                if (!pendingStop.cancelled) {
                                    pendingStop.cancelled = true
                                    val future = pendingStop.future
                                    if (future != null) {
                                        future.cancel(false)
                                        pendingStop.future = null
                                    }
                                }
                                recorder.pendingStop = null
                            }
                            recorder.finishStop(false)
                        } else {
                            recorder.stopPending = true
                            val encoder = recorder.activeEncoder
                            if (encoder != null && !encoder.finished) {
                                recorder.stopEncoder(encoder, 4, null)
                            }
                        }
                    } else if (state == SourceState.ACTIVE_NON_STREAMING) {
                        // The cache is released only when cancel(false) succeeds, meaning the
                        // scheduled start had not yet run and so will not use the cache.
                        val future = recorder.scheduledStart
                        if (future != null && future.cancel(false)) {
                            val cache = recorder.cache
                            if (cache != null) {
                                VideoRecorder.releaseCache(cache)
                            }
                        }
                    }
                } else {
                    Log2.debug("Recorder", "Video source transitions to the same state: $state")
                }
            }
            6 -> {
                val command = argument as Runnable?
                val executor = target as TaskExecutor
                executor.execute(command)
            }
            7 -> (target as VideoEncoder).eventConsumer.accept(argument as EncoderEvent?)
            8 -> {
                val monitor = target as StreamMonitor
                val stream = monitor.activeStream
                // Identity comparison: monitor.refresh() runs only when the handle is the very
                // object the monitor holds as its active stream, so events for a replaced stream
                // are ignored.
                if ((argument as StreamHandle?) === stream) {
                    monitor.refresh()
                }
            }
            9 -> {
                val callback = target as Callback?
                val registry: CallbackRegistry = argument as CallbackRegistryImpl
                registry.parent.callbacks.remove(callback)
                registry.callbacks.remove(callback)
            }
            10 -> {
                val output = (target as SessionBridge).output as SurfaceOutput
                val surface = argument as Surface?
                output.sink.setSurface(surface)
            }
            11 -> {
                // pending.get() blocks until the result is ready; an interruption or a failed
                // computation is passed to the outcome through Futures.fail instead of being
                // thrown.
                val pending = target as PendingResult
                val outcome = argument as Outcome?
                try {
                    Futures.complete(pending.get() as Payload?, outcome)
                } catch (e: InterruptedException) {
                    Futures.fail(e, outcome)
                } catch (e: ExecutionException) {
                    Futures.fail(e, outcome)
                }
            }
            12 -> AudioSwitchManager.g(target as AudioSwitchManager, argument as Class<*>?)
            13 -> AnyThreadResult.b(target as AnyThreadResult, argument)
            14 -> AnyThreadSink.a(target as AnyThreadSink, argument)
            15 -> {
                FlutterCallkitIncomingPlugin.EventCallbackHandler.a(
                    target as FlutterCallkitIncomingPlugin.EventCallbackHandler,
                    argument as Map<String, Any?>?
                )
            }
            16 -> {
                // A StreamEvent pairing the subscription with its stream is posted to the stream's
                // queue, so it is handled later by whatever drains that queue.
                val stream = target as Stream
                val subscription = argument as Subscription?
                stream.queue.post(StreamEvent(subscription, stream))
            }
            17 -> {
                val handler = target as AudioErrorHandler
                val throwable = argument as Throwable?
                // An error occurred after AudioSource started, report it.
                Log2.error("Recorder", "Error occurred after audio source started.", throwable)
                // Every error is logged, but only AudioSourceException is passed on to the error
                // consumer; other throwables stop after the log.
                if (throwable is AudioSourceException) {
                    (handler.errorConsumer as ErrorConsumer).accept(throwable)
                }
            }
            18 -> {
                val source = target as AudioSource
                val ordinal = source.state.ordinal
                // Ordinals 0 and 1 swap in the new cache only when it is a different object,
                // ordinal 2 throws, and any higher ordinal does nothing; for example, state
                // ordinal 1 with the same cache object leaves it untouched.
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2) {
                        throw AssertionError("AudioSource is released")
                    }
                } else {
                    val current = source.cache
                    val silenced = argument as Cache?
                    if (current !== silenced) {
                        source.setCache(silenced)
                    }
                }
            }
            19 -> {
                val completer = argument as Completer
                val source = target as AudioSource
                try {
                    val ordinal = source.state.ordinal
                    // Release steps run only from ordinals 0 and 1: the cache is cleared, the
                    // monitor is marked closed, the worker's shutdown task is queued, monitoring
                    // stops, and the state becomes RELEASED.
                    if (ordinal == 0 || ordinal == 1) {
                        source.setCache(null)
                        source.monitor.closed.getAndSet(true)
                        val worker = source.worker
                        // getAndSet(true) returns the previous flag, so the WorkerTask is queued
                        // only by the first release of this worker.
                        if (!worker.released.getAndSet(true)) {
                            val task = WorkerTask(worker, 3)
                            worker.executor.execute(task)
                        }
                        source.stopMonitoring()
                        source.setState(AudioSourceState.RELEASED)
                    }
                    // The completer is set to null even when the state was already beyond ordinal
                    // 1; any Throwable thrown during release is passed to setException instead.
                    completer.set(null)
                } catch (t: Throwable) {
                    completer.setException(t)
                }
            }
            20 -> {
                val amplitude = (target as AudioSource).amplitude
                ((argument as AudioErrorHandler).recorder as VideoRecorder).amplitude = amplitude
            }
            21 -> {
                val url = target as String?
                val callback = argument as ResultCallback
                try {
                    // The decoder is obtained and released at once, and the callback completes
                    // with null; an IllegalStateException from release() is swallowed, while any
                    // Exception from obtain() reaches fail().
                    val decoder = Decoder.obtain(url)
                    try {
                        decoder.release()
                    } catch (ignored: IllegalStateException) {
                        // Ignored
                    }
                    callback.complete(null)
                } catch (e: Exception) {
                    callback.fail(e)
                }
            }
            22 -> {
                val imageTarget = target as ImageTarget
                val bitmap = argument as Bitmap
                imageTarget.listener.onBitmap(bitmap)
            }
            23 -> FlutterFirebaseMessagingBackgroundService.G.a(target as Intent?, argument as CountDownLatch?)
            24 -> {
                val context = argument as Context?
                val imageArgs = target as ImageArgs
                // The request arguments are positional: bytes, width, height, wanted width, wanted
                // height, optimize flag, the value used below as the handler key, the camera-EXIF
                // flag and the EXIF orientation.
                val args = imageArgs.request.arguments as List<Any>
                val bytes = args[0] as ByteArray
                var width = args[1] as Int
                var height = args[2] as Int
                val wantedWidth = args[3] as Int
                val wantedHeight = args[4] as Int
                val optimize = args[5] as Boolean
                val imageQuality = args[6] as Int
                val useCameraExif = args[7] as Boolean
                val exifOrientation = args[8] as Int
                var orientation = 0
                // EXIF rotation is read only when optimize is true; otherwise orientation stays 0
                // and no swap happens.
                if (optimize) {
                    try {
                        val exif = ExifReader(ByteArrayInputStream(bytes))
                        orientation = exif.rotationDegrees()
                    } catch (e: Exception) {
                        // Orientation stays 0 when the EXIF data cannot be read.
                    }
                }

                // For a quarter turn the dimensions swap; for example, width 1000 and height 500
                // at 90 degrees become width 500 and height 1000.
                if (orientation == 90 || orientation == 270) {
                    // swap width and height
                    val temp = width
                    width = height
                    height = temp
                }
                // With no handler under this key, the reply is null and a debug line is logged.
                val handler = ImageFormats.handlers.get(imageQuality) as FormatHandler?
                if (handler != null) {
                    // The handler compresses the image.
                    val totalOrientation = wantedHeight + orientation
                    ByteArrayOutputStream().use { outputStream ->
                        try {
                            handler.compress(
                                    context, bytes, outputStream,
                                    width, height,
                                    wantedWidth, totalOrientation,
                                    useCameraExif, exifOrientation
                            )
                            // The reply gets the compressed bytes only after compress() returns;
                            // any Exception leads to a null reply, with a stack trace only when
                            // Settings.verbose is set.
                            imageArgs.reply(outputStream.toByteArray())
                        } catch (e: Exception) {
                            if (Settings.verbose) {
                                e.printStackTrace()
                            }
                            imageArgs.reply(null)
                        }
                    }
                } else {
                    DebugLog.log("No support format.")
                    imageArgs.reply(null)
                }
            }
            // Nothing happens when the sink is null, because of the safe call.
            25 -> (target as ResultSink?)?.success(argument as Serializable?)
            26 -> startCodecAfterCountdown()
            27 -> (target as CacheManager).entries.remove(argument as CacheEntry?)
            28 -> {
                val request = argument as CacheRequest
                // The request is wrapped in a CacheTask built with opcode-style value 0 and run on
                // the target executor rather than here.
                val task = CacheTask(request, 0)
                (target as TaskExecutor).execute(task)
            }
            else -> (target as CacheManager).completers.remove(argument as Completer?)
        }

    }

    // Starts the codec once the pending count reaches zero; a negative count is recorded as an error.
    private fun startCodecAfterCountdown() {
        // Each call decrements a shared count under gate.lock and does nothing more while the
        // count stays positive; for example, a count of 2 goes to 1 and returns, and the next call
        // takes it to 0, opens the gate and starts the codec.
        val gate = target as CodecGate
        val codec = argument as MediaCodec?
        synchronized(gate.lock) {
            // A closed gate returns before decrementing, so calls after closing do not change the
            // count.
            if (gate.closed) return
            gate.pending -= 1L
            if (gate.pending > 0L) return
            // A count below zero means more calls than the count allowed; the gate records an
            // IllegalStateException and is not opened.
            if (gate.pending < 0L) {
                gate.error = IllegalStateException()
                return
            }
            gate.open()
            if (codec != null) {
                try {
                    // Start failures are stored on the gate instead of being thrown: an
                    // IllegalStateException is kept as it is, and any other Exception is wrapped
                    // in one.
                    codec.start()
                } catch (e: IllegalStateException) {
                    gate.error = e
                } catch (e: Exception) {
                    gate.error = IllegalStateException(e)
                }
            }
        }
    }


}
