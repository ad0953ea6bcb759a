/*
 * Bundles many unrelated callbacks into one class with four untyped slots (kind, owner, context,
 * payload), and each interface method casts those slots to the types it expects. In applyDatabase
 * and configureEncoder the kind value picks the branch, while onFailure uses it to choose between
 * a credential hand-off and location error handling. persistEvent builds a kind-2 instance and
 * passes it to the SqlEventStore's runInTransaction, which feeds the database back into
 * applyDatabase to insert the event, and then schedules an upload. The other methods cover reading
 * stored events, building a metrics report, opening a camera capture session, configuring a video
 * encoder, creating track requests, saving a messaging token and supplying a preview surface.
 */
package app.eventstore;

import activity.BaseActivity;

import api.ApiError;
import api.ResolvableApiError;

import camera.CameraCallback;

import capture.SurfaceRequest;
import capture.SurfaceSupplier;

import checks.Checks;

import collect.Future2;
import collect.ResultList;

import common.TrackSet;

import compat.ActivityOptionsApi34;
import compat.CredentialCallback;

import completer.Completer;
import completer.FutureResolver;
import completer.ResultFuture;

import config.CaptureSettings;
import config.CaptureSettingsBuilder;
import config.DeferredSurface;
import config.OptionBundle;
import config.OutputEntry;
import config.SessionSettings;

import continuations.FailureListener;
import continuations.TaskResult;
import continuations.TokenContinuation;

import decoder.DecoderInfo;

import encoder.EncoderSettings;
import encoder.EncoderSetupException;
import encoder.EncoderSource;
import encoder.MediaEncoder;
import encoder.SurfaceDispatch;
import encoder.SurfaceSource;

import errors.ErrorCallback;
import errors.ErrorCode;

import events.EncodedData;
import events.EventBuilder;
import events.EventContext;
import events.EventRecord;
import events.RawEvent;

import executors.SequentialExecutor;

import factories.EncoderFactory;

import firebase.AppHandle;

import functions.ValueConsumer;

import futures.AsyncTransform;
import futures.FutureUtils;
import futures.ImmediateFuture;

import guard.CriticalAction;

import listenable.ListenableResult;

import location.LocationClient;

import media.Format;
import media.FormatListener;
import media.TrackEvent;

import metrics.DropReason;
import metrics.DroppedEvent;
import metrics.GlobalStats;
import metrics.MetricsReport;
import metrics.SourceMetrics;
import metrics.StorageStats;
import metrics.UploadWindow;

import options.CameraOptions;

import params.InputConfig;
import params.OutputConfig;
import params.SessionParams;

import plugin.PreviewHost;

import preview.SurfaceResultHandler;

import priorities.PriorityMapping;

import requests.RequestBuilder;

import session.CallbackGroup;
import session.CameraSession;
import session.OpenCallback;
import session.SessionOpener;
import session.SessionState;
import session.StateCallback;

import storage.SavedEvent;
import storage.SqlEventStore;
import storage.StoreConfig;
import storage.StoreFunction;

import store.TokenStore;

import support.ReportBuilder;
import support.TokenBroadcaster;
import support.TokenEntry;

import tasks.ListenerPost;

import tracks.RequestFactory;
import tracks.TrackRequest;
import tracks.TrackSelectionHost;

import transport.EventPriority;
import transport.PayloadEncoding;

import util.FirebaseMapper;
import util.Log2;
import util.Logging;

import video.EncoderSession;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.datastore.preferences.protobuf.q_2;

import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

// Shared callback object; the work it does is selected by kind.
public final class StoreCallbacks implements CriticalAction, FutureResolver, StoreFunction, ValueConsumer, FailureListener, RequestFactory, TokenContinuation, SurfaceSupplier, AsyncTransform {
   /**
    * Selects the branch in applyDatabase (2, 3, anything else), configureEncoder (1, anything
    * else) and onFailure (6, anything else); the remaining interface methods never read it.
    */
   public final int kind;
   /**
    * What owner, context and payload hold depends on the method and kind, and each branch casts
    * them without checking, so building an instance with the wrong objects fails later with a
    * ClassCastException.
    */
   public final Object owner;
   public final Object payload;
   public final Object context;

   /**
    * Fills the slots the way applyDatabase case 2 reads them: store becomes owner, the RawEvent
    * becomes payload and the EventContext becomes context.
    */
   public StoreCallbacks(SqlEventStore store, Object event, EventContext eventContext, int kind) {
      this.kind = kind;
      this.owner = store;
      this.payload = event;
      this.context = eventContext;
   }

   /**
    * Takes context before payload, the reverse of the first constructor's order, so callers must
    * match it; for example new StoreCallbacks(session, completer, request, 10) stores the
    * completer as context and the request as payload.
    */
   public StoreCallbacks(Object owner, Object context, Object payload, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.context = context;
      this.payload = payload;
   }

   @Override
   public Object applyDatabase(Object input) {
      // Called with the database for kind 2 and with a query cursor for kind 3 and the default
      // branch, so the caller must pass the matching input type for the kind it built.
      switch(this.kind) {
      case 2: {
         // Stores one event; payloads above the blob limit are split into event_payloads rows.
         SQLiteDatabase database = (SQLiteDatabase)input;
         SqlEventStore store = (SqlEventStore)owner;
         // Database size is page_size times page_count, so 4096-byte pages with 250 pages give
         // 1,024,000 bytes; once that reaches maxStorageBytes, the event is counted as CACHE_FULL
         // and nothing is inserted.
         long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
         long databaseSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
         StoreConfig config = store.config;
         long maxSize = config.maxStorageBytes;
         RawEvent event = (RawEvent)payload;
         Long result;
         if (databaseSize >= maxSize) {
            store.recordDropped(1L, DropReason.CACHE_FULL, event.getTransportName());
            // The -1 result is below 1, so persistEvent treats the event as not stored.
            result = -1L;
         } else {
            EventContext eventContext = (EventContext)context;
            // An existing transport_contexts row with the same context is reused; otherwise one is
            // inserted with next_request_ms 0, and the extras column is written only when extras
            // are non-null, as Base64 text.
            Long existingId = SqlEventStore.findContextId(database, eventContext);
            long contextId;
            if (existingId != null) {
               contextId = existingId;
            } else {
               ContentValues contextValues = new ContentValues();
               contextValues.put("backend_name", eventContext.getBackendName());
               contextValues.put("priority", PriorityMapping.toValue(eventContext.getPriority()));
               contextValues.put("next_request_ms", 0);
               if (eventContext.getExtras() != null) {
                  contextValues.put("extras", Base64.encodeToString(eventContext.getExtras(), Base64.DEFAULT));
               }

               // SQLiteDatabase.insert returns the new row id, which becomes the events row's
               // context_id.
               contextId = database.insert("transport_contexts", null, contextValues);
            }

            byte[] bytes = event.getPayload().bytes;
            int maxBlobSize = config.maxBlobBytes;
            // A payload exactly maxBlobBytes long still counts as inline; only longer payloads are
            // split.
            boolean inline = bytes.length <= maxBlobSize;

            ContentValues values = new ContentValues();
            values.put("context_id", contextId);
            values.put("transport_name", event.getTransportName());
            values.put("timestamp_ms", event.getEventMillis());
            values.put("uptime_ms", event.getUptimeMillis());
            values.put("payload_encoding", event.getPayload().encoding.name);
            values.put("code", event.getCode());
            values.put("num_attempts", 0);
            values.put("inline", inline);
            // Non-inline rows get an empty payload blob, and the real bytes go to event_payloads
            // keyed by the new event id.
            values.put("payload", inline ? bytes : new byte[0]);
            long eventId = database.insert("events", null, values);
            if (!inline) {
               // For 2500 bytes with a 1000-byte limit, ceil(2.5) gives 3 chunks covering bytes
               // 0–1000, 1000–2000 and 2000–2500, numbered 1 to 3; case 3 reads them back ordered
               // by sequence_num.
               int chunkCount = (int)Math.ceil((double)bytes.length / maxBlobSize);

               for(int sequence = 1; sequence <= chunkCount; ++sequence) {
                  byte[] chunk = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize, Math.min(sequence * maxBlobSize, bytes.length));
                  ContentValues chunkValues = new ContentValues();
                  chunkValues.put("event_id", eventId);
                  chunkValues.put("sequence_num", sequence);
                  chunkValues.put("bytes", chunk);
                  database.insert("event_payloads", null, chunkValues);
               }
            }

            // Each metadata entry becomes one event_metadata row tied to the event id, and keys
            // and values are cast to String.
            for(Iterator metadataIterator = Collections.unmodifiableMap(event.getMetadata()).entrySet().iterator(); metadataIterator.hasNext();) {
               Map.Entry entry = (Map.Entry)metadataIterator.next();
               ContentValues metadataValues = new ContentValues();
               metadataValues.put("event_id", eventId);
               metadataValues.put("name", (String)entry.getKey());
               metadataValues.put("value", (String)entry.getValue());
               database.insert("event_metadata", null, metadataValues);
            }

            // The events row id is the result, and persistEvent reads it as a Long.
            result = eventId;
         }

         return result;
      }
      case 3: {
         // Expects cursor columns in this order: 0 id, 1 transport_name, 2 timestamp_ms, 3
         // uptime_ms, 4 payload_encoding, 5 payload, 6 code, 7 inline; each row is added as a
         // SavedEvent to the ArrayList held in payload, and the method itself returns null.
         Cursor cursor = (Cursor)input;
         SqlEventStore store = (SqlEventStore)owner;
         // getClass() on a null owner throws NullPointerException right here, before any row is
         // read.
         store.getClass();

         while(cursor.moveToNext()) {
            long eventId = cursor.getLong(0);
            boolean inline = cursor.getInt(7) != 0;
            EventBuilder builder = new EventBuilder();
            builder.metadata = new HashMap<>();
            String transportName = cursor.getString(1);
            // A null transport name stops the whole loop, but rows added to the list before it
            // stay there.
            if (transportName == null) {
               throw new NullPointerException("Null transportName");
            }

            builder.transportName = transportName;
            builder.eventMillis = cursor.getLong(2);
            builder.uptimeMillis = cursor.getLong(3);
            if (inline) {
               String encodingName = cursor.getString(4);
               // A null encoding name falls back to SqlEventStore.DEFAULT_ENCODING, both here and
               // in the chunked branch.
               PayloadEncoding encoding = encodingName == null ? SqlEventStore.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
               byte[] blob = cursor.getBlob(5);
               builder.payload = new EncodedData(encoding, blob);
            } else {
               String encodingName = cursor.getString(4);
               PayloadEncoding encoding = encodingName == null ? SqlEventStore.DEFAULT_ENCODING : new PayloadEncoding(encodingName);
               // Ordering by sequence_num restores the order used when case 2 split the payload,
               // so concatenating the chunks rebuilds the original bytes.
               Cursor chunkCursor = store.getDatabase().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, null, null, "sequence_num");

               byte[] bytes;
               try {
                  ArrayList chunks = new ArrayList<>();
                  int totalLength = 0;

                  while(chunkCursor.moveToNext()) {
                     byte[] chunk = chunkCursor.getBlob(0);
                     chunks.add(chunk);
                     totalLength += chunk.length;
                  }

                  // The first pass sums chunk lengths and the second copies at running offsets;
                  // chunks of 1000, 1000 and 500 bytes give a 2500-byte array filled at offsets 0,
                  // 1000 and 2000.
                  bytes = new byte[totalLength];
                  int offset = 0;

                  for(int i = 0; i < chunks.size(); ++i) {
                     byte[] chunk = (byte[])chunks.get(i);
                     System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                     offset += chunk.length;
                  }
               } finally {
                  // The chunk cursor is closed even if reading a blob throws.
                  chunkCursor.close();
               }

               builder.payload = new EncodedData(encoding, bytes);
            }

            // The code column can be NULL, in which case the builder's code is left unset.
            if (!cursor.isNull(6)) {
               builder.code = cursor.getInt(6);
            }

            EventRecord record = builder.build();
            EventContext eventContext = (EventContext)context;
            // Every SavedEvent built from this cursor gets the same EventContext taken from the
            // context slot.
            SavedEvent savedEvent = new SavedEvent(eventId, eventContext, record);
            ((ArrayList)payload).add(savedEvent);
         }

         return null;
      }
      default: {
         // Groups dropped-event counts by log source and builds the metrics report.
         Cursor cursor = (Cursor)input;
         SqlEventStore store = (SqlEventStore)owner;
         store.getClass();
         HashMap droppedBySource = (HashMap)context;

         while(cursor.moveToNext()) {
            String source = cursor.getString(0);
            int reasonNumber = cursor.getInt(1);
            // Checks the number against the listed reasons in turn; a number that matches none is
            // logged and kept as REASON_UNKNOWN instead of failing.
            DropReason reason = DropReason.REASON_UNKNOWN;
            if (reasonNumber != reason.getNumber()) {
               DropReason candidate = DropReason.MESSAGE_TOO_OLD;
               if (reasonNumber != candidate.getNumber()) {
                  candidate = DropReason.CACHE_FULL;
                  if (reasonNumber != candidate.getNumber()) {
                     candidate = DropReason.PAYLOAD_TOO_BIG;
                     if (reasonNumber != candidate.getNumber()) {
                        candidate = DropReason.MAX_RETRIES_REACHED;
                        if (reasonNumber != candidate.getNumber()) {
                           candidate = DropReason.INVALID_PAYLOD;
                           if (reasonNumber != candidate.getNumber()) {
                              candidate = DropReason.SERVER_ERROR;
                              if (reasonNumber != candidate.getNumber()) {
                                 Logging.log("SQLiteEventStore", "%d is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonNumber);
                              } else {
                                 reason = candidate;
                              }
                           } else {
                              reason = candidate;
                           }
                        } else {
                           reason = candidate;
                        }
                     } else {
                        reason = candidate;
                     }
                  } else {
                     reason = candidate;
                  }
               } else {
                  reason = candidate;
               }
            }

            long count = cursor.getLong(2);
            // A source that appears on several rows gets one list holding one DroppedEvent per
            // row.
            if (!droppedBySource.containsKey(source)) {
               droppedBySource.put(source, new ArrayList<>());
            }

            ((List)droppedBySource.get(source)).add(new DroppedEvent(count, reason));
         }

         // HashMap iteration order is unspecified, so sources reach the report in no guaranteed
         // order, not necessarily cursor order.
         Iterator sourceIterator = droppedBySource.entrySet().iterator();
         ReportBuilder reportBuilder = (ReportBuilder)payload;

         while(sourceIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)sourceIterator.next();
            String source = (String)entry.getKey();
            List dropped = Collections.unmodifiableList((List)entry.getValue());
            SourceMetrics sourceMetrics = new SourceMetrics(source, dropped);
            ((ArrayList)reportBuilder.sources).add(sourceMetrics);
         }

         long now = store.clock.getTime();
         SQLiteDatabase database = store.getDatabase();
         // The last upload time is read inside a transaction and only from the first
         // global_log_event_state row; the window runs from that time to the store clock's current
         // time.
         database.beginTransaction();
         UploadWindow window;
         try {
            Cursor stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
            try {
               stateCursor.moveToNext();
               long lastUpload = stateCursor.getLong(0);
               window = new UploadWindow(lastUpload, now);
            } finally {
               stateCursor.close();
            }

            database.setTransactionSuccessful();
         } finally {
            database.endTransaction();
         }

         reportBuilder.window = window;
         // Current size is again page_size times page_count, but the limit reported beside it
         // comes from StoreConfig.DEFAULT rather than the store's config field.
         long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
         long databaseSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
         long maxSize = StoreConfig.DEFAULT.maxStorageBytes;
         StorageStats storageStats = new StorageStats(databaseSize, maxSize);
         reportBuilder.globalStats = new GlobalStats(storageStats);
         reportBuilder.appNamespace = (String)store.nameSupplier.get();
         // The report's source list is wrapped as unmodifiable, so it cannot be changed through
         // the report.
         return new MetricsReport((UploadWindow)reportBuilder.window, Collections.unmodifiableList((ArrayList)reportBuilder.sources), (GlobalStats)reportBuilder.globalStats, (String)reportBuilder.appNamespace);
      }
      }
   }

   @Override
   public Object configureEncoder(Completer completer) {
      // Both branches return a descriptive label string; the real result is delivered through the
      // completer.
      switch(this.kind) {
      case 1: {
         // Kind 1 expects a ResultFuture as owner, a SequentialExecutor as context and any object
         // as payload, which is used only in the label.
         ResultFuture future = (ResultFuture)this.owner;
         ListenerPost cancelTask = new ListenerPost(future, 15);
         SequentialExecutor executor = (SequentialExecutor)this.context;
         // The cancellation listener and the future callback both run on the same sequential
         // executor.
         completer.addCancellationListener(cancelTask, executor);
         FutureUtils.addCallback(future, new TokenStore(completer, 12), executor);
         return "surfaceList[" + this.payload + "]";
      }
      default: {
         // Owner is the EncoderSession, context the SurfaceRequest and payload the
         // EncoderSettings; the encoder uses the session's executor and the request's image
         // format.
         EncoderSession session = (EncoderSession)this.owner;
         SurfaceRequest request = (SurfaceRequest)this.context;
         EncoderSettings settings = (EncoderSettings)this.payload;

         // Breaking out of the labeled block after a setup exception skips the surface wiring, yet
         // the label string is still returned, so callers learn of the failure only through the
         // completer.
         configure: {
            MediaEncoder encoder;
            try {
               EncoderFactory factory = (EncoderFactory)session.encoderFactory;
               Executor executor = (Executor)session.executor;
               int imageFormat = request.imageFormat;
               factory.getClass();
               encoder = new MediaEncoder(executor, settings, imageFormat);
               // The encoder is stored on the session before its input type is checked, so it
               // stays set even when the AssertionError path runs.
               session.encoder = encoder;
            } catch (EncoderSetupException e) {
               Log2.error("VideoEncoderSession", "Unable to initialize video encoder.", e);
               completer.setException(e);
               break configure;
            }

            EncoderSource input = encoder.input;
            if (!(input instanceof SurfaceSource)) {
               completer.setException(new AssertionError("The EncoderInput of video isn't a SurfaceInput."));
            } else {
               SurfaceSource surfaceSource = (SurfaceSource)input;
               SequentialExecutor callbackExecutor = (SequentialExecutor)session.sequentialExecutor;
               // Kind 10 instance with the session as owner, the completer as context and the
               // request as payload.
               StoreCallbacks surfaceCallback = new StoreCallbacks(session, completer, request, 10);
               Surface surface;
               // The callback and executor are set and the current surface is read under the same
               // lock, so a surface that already exists is dispatched right away below.
               synchronized(surfaceSource.lock) {
                  surfaceSource.surfaceCallback = surfaceCallback;
                  callbackExecutor.getClass();
                  surfaceSource.callbackExecutor = callbackExecutor;
                  surface = surfaceSource.surface;
               }

               // When the surface is still null, nothing is dispatched from here.
               if (surface != null) {
                  try {
                     callbackExecutor.execute(new SurfaceDispatch(surfaceCallback, surface, 7));
                  } catch (RejectedExecutionException e) {
                     Log2.error(surfaceSource.owner.tag, "Unable to post to the supplied executor.", e);
                  }
               }
            }
         }

         return "ConfigureVideoEncoderFuture " + session;
      }
      }
   }

   @Override
   public ListenableResult apply(Object input) {
      // Owner is the CameraSession, context the SessionSettings, payload the CameraDevice, and
      // input the resolved surfaces, paired by index with session.deferredSurfaces.
      CameraSession session = (CameraSession)this.owner;
      SessionSettings settings = (SessionSettings)this.context;
      CameraDevice device = (CameraDevice)this.payload;
      List surfaces = (List)input;
      ImmediateFuture cancelled;
      synchronized(session.sessionLock) {
         int ordinal = session.state.ordinal();
         // State ordinals 0, 7 and 2 give a failed future with IllegalStateException, ordinal 3
         // opens the session, and any other ordinal gives a CancellationException future; all of
         // this runs under sessionLock.
         if (ordinal == 0 || ordinal == 7 || ordinal == 2) {
            IllegalStateException error = new IllegalStateException("openCaptureSession() should not be possible in state: " + session.state);
            return new ImmediateFuture(error, 1);
         }

         if (ordinal == 3) {
            // The map is rebuilt from scratch; deferredSurfaces must have at least as many entries
            // as surfaces, or get(i) throws.
            session.configuredSurfaces.clear();

            for(int i = 0; i < surfaces.size(); ++i) {
               session.configuredSurfaces.put((DeferredSurface)session.deferredSurfaces.get(i), (Surface)surfaces.get(i));
            }

            // The state changes to OPENING while the lock is still held, before the output
            // configurations are built.
            session.setState(SessionState.OPENING);
            Log2.debug("CaptureSession", "Opening capture session.");
            CallbackGroup sessionCallback = session.sessionCallback;
            List stateCallbacks = settings.stateCallbacks;
            // Combines the session's own callback with a group wrapping the settings' state
            // callbacks, and the opener receives this combined callback.
            List callbacks = Arrays.asList(new StateCallback[]{sessionCallback, new CallbackGroup(1, stateCallbacks)});
            CallbackGroup combinedCallback = new CallbackGroup(2, callbacks);
            Object sessionOption = CameraOptions.SESSION_OPTION;
            CaptureSettings captureSettings = settings.captureSettings;
            OptionBundle options = captureSettings.options;
            CaptureSettingsBuilder settingsBuilder = new CaptureSettingsBuilder(captureSettings);
            Map outputMap = new HashMap<>();
            // Mapping is used only when enabled and the SDK is at least VANILLA_ICE_CREAM (API
            // 35); the loop below checks the same condition and falls back to createOutputConfig
            // for entries missing from the map.
            if (session.outputMappingEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
               outputMap = CameraSession.mapOutputConfigs(CameraSession.groupSurfaces(settings.outputs), session.configuredSurfaces);
            }

            ArrayList outputConfigs = new ArrayList<>();
            String configuredId = (String)options.retrieve(CameraOptions.ID_OPTION, null);

            for(OutputEntry entry : (ArrayList<OutputEntry>)settings.outputs) {
               OutputConfig outputConfig;
               if (session.outputMappingEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                  outputConfig = (OutputConfig)outputMap.get(entry);
               } else {
                  outputConfig = null;
               }

               if (outputConfig == null) {
                  outputConfig = session.createOutputConfig(entry, session.configuredSurfaces, configuredId);
                  // A stream use case is applied only to configs built here, not to those taken
                  // from the output map.
                  if (session.useCaseValues.containsKey(entry.getDeferredSurface())) {
                     long useCase = (Long)session.useCaseValues.get(entry.getDeferredSurface());
                     outputConfig.impl.setStreamUseCase(useCase);
                  }
               }

               outputConfigs.add(outputConfig);
            }

            ArrayList filteredOutputs = CameraSession.filterOutputs(outputConfigs);
            SessionOpener opener = session.opener;
            int sessionType = settings.sessionType;
            opener.callback = combinedCallback;
            OpenCallback openCallback = new OpenCallback(opener, 1);
            SequentialExecutor openerExecutor = opener.executor;
            SessionParams params = new SessionParams(sessionType, filteredOutputs, openerExecutor, openCallback);
            // An input configuration is attached only for template type 5, and only when the
            // settings provide one.
            if (settings.captureSettings.templateType == 5) {
               InputConfiguration inputConfiguration = settings.inputConfiguration;
               if (inputConfiguration != null) {
                  InputConfig inputConfig = InputConfig.wrap(inputConfiguration);
                  params.impl.setInputConfiguration(inputConfig);
               }
            }

            try {
               // Session parameters are set only when createRequest returns a request; a
               // CameraAccessException returns a failed future with the state already set to
               // OPENING.
               CaptureRequest request = RequestBuilder.createRequest(settingsBuilder.build(), device, session.requestOptions);
               if (request != null) {
                  params.impl.setSessionParameters(request);
               }
            } catch (CameraAccessException e) {
               return new ImmediateFuture(e, 1);
            }

            return session.opener.openCaptureSession(device, params, session.deferredSurfaces);
         }

         CancellationException error = new CancellationException("openCaptureSession() not execute in state: " + session.state);
         cancelled = new ImmediateFuture(error, 1);
      }

      return cancelled;
   }

   @Override
   public ResultList createRequests(int rendererIndex, TrackSet trackSet, int[] supportFlags) {
      // Creates one TrackRequest per track index with the same owner host and context and payload
      // strings; supportFlags must have at least trackSet.length entries.
      Future2 builder = new Future2();

      for(int i = 0; i < trackSet.length; ++i) {
         int support = supportFlags[i];
         String contextText = (String)this.context;
         String payloadText = (String)this.payload;
         TrackSelectionHost host = (TrackSelectionHost)this.owner;
         builder.add(new TrackRequest(rendererIndex, trackSet, i, host, support, contextText, payloadText));
      }

      return builder.build();
   }

   @Override
   public void onFailure(Exception error) {
      switch(this.kind) {
      // Kind 6 passes the owner cancellation signal, the context executor, the payload callback
      // and the error to a static helper of CredentialProviderPlayServicesImpl.
      case 6: {
         CredentialCallback callback = (CredentialCallback)this.payload;
         CredentialProviderPlayServicesImpl.$r8$lambda$Z8tlc7Lp2cNhbHTy0dCxp0FF7rQ((CancellationSignal)this.owner, (Executor)this.context, callback, error);
         return;
      }
      default: {
         // Owner is the LocationClient, context an activity that may be null, and payload the
         // ErrorCallback; every path that is not a resolution or restart reports
         // locationServicesDisabled.
         LocationClient client = (LocationClient)this.owner;
         client.getClass();
         boolean resolvable = error instanceof ResolvableApiError;
         ErrorCallback errorCallback = (ErrorCallback)this.payload;
         if (resolvable) {
            BaseActivity activity = (BaseActivity)this.context;
            if (activity == null) {
               errorCallback.onError(ErrorCode.locationServicesDisabled);
            } else {
               Status status = ((ResolvableApiError)error).status;
               // Only status.y 6 with a non-null activity starts the resolution for result with
               // the client's request code; other resolvable errors report the error.
               if (status.y == 6) {
                  // Let the user resolve the settings problem through the provided intent.
                  try {
                     int requestCode = client.requestCode;
                     PendingIntent resolution = status.A;
                     // With no resolution intent, the method returns without calling the error
                     // callback.
                     if (resolution == null) {
                        return;
                     }

                     // From UPSIDE_DOWN_CAKE (API 34) on, options come from ActivityOptionsApi34;
                     // on older versions they are null.
                     Bundle options = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ActivityOptionsApi34.configure(ActivityOptions.makeBasic()).toBundle() : null;
                     Checks.requireNonNull(resolution);
                     activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, (Intent)null, 0, 0, 0, options);
                  } catch (IntentSender.SendIntentException e) {
                     errorCallback.onError(ErrorCode.locationServicesDisabled);
                  }
               } else {
                  errorCallback.onError(ErrorCode.locationServicesDisabled);
               }
            }
         } else if (((ApiError)error).status.y == 8502) {
            client.startUpdates(client.pendingRequest);
         } else {
            errorCallback.onError(ErrorCode.locationServicesDisabled);
         }

         return;
      }
      }
   }

   @Override
   public void accept(Object listener) {
      // Owner must be a TrackEvent, whose index is passed along with the context Format and the
      // payload DecoderInfo.
      FormatListener formatListener = (FormatListener)listener;
      int index = ((TrackEvent)this.owner).index;
      DecoderInfo decoderInfo = (DecoderInfo)this.payload;
      formatListener.onFormatChanged(index, (Format)this.context, decoderInfo);
   }

   @Override
   public TaskResult onTokenReceived(Object result) {
      // Owner is FirebaseMessaging, context the scope string, and payload the previous TokenEntry,
      // which may be null.
      FirebaseMessaging messaging = (FirebaseMessaging)this.owner;
      String scope = (String)this.context;
      TokenEntry previousEntry = (TokenEntry)this.payload;
      String token = (String)result;
      TokenStore store = FirebaseMessaging.d(messaging.b);
      String keyPrefix = messaging.e();
      String versionInfo = messaging.i.a();
      // Writes under the store's lock, keyed by prefix and scope; commit() writes synchronously,
      // and a null encoding skips the write but processing continues.
      synchronized(store) {
         String encoded = TokenEntry.encode(System.currentTimeMillis(), token, versionInfo);
         if (encoded != null) {
            SharedPreferences.Editor editor = ((SharedPreferences)store.preferences).edit();
            editor.putString(TokenStore.createKey(keyPrefix, scope), encoded);
            editor.commit();
         }
      }

      // The token is broadcast only when there was no earlier entry or its token differs, and only
      // for the app named "[DEFAULT]".
      if (previousEntry == null || !token.equals(previousEntry.token)) {
         AppHandle app = messaging.a;
         // ensureActive is called before each read of the app name.
         app.ensureActive();
         if ("[DEFAULT]".equals(app.name)) {
            // The app name is logged only when debug logging is on for this tag.
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
               app.ensureActive();
               Log.d("FirebaseMessaging", "Invoking onNewToken for app: " + app.name);
            }

            Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN");
            intent.putExtra("token", token);
            new TokenBroadcaster(messaging.b).send(intent);
         }
      }

      // The new token is always returned as a completed result, whether or not it was saved or
      // broadcast.
      return FirebaseMapper.completed(token);
   }

   @Override
   public Object persistEvent() {
      EventStoreImpl scheduler = (EventStoreImpl)this.owner;
      // This cast requires the scheduler's eventStorage to be a SqlEventStore.
      SqlEventStore store = (SqlEventStore)scheduler.eventStorage;
      store.getClass();
      EventContext eventContext = (EventContext)this.context;
      EventPriority priority = eventContext.getPriority();
      RawEvent event = (RawEvent)this.payload;
      String transportName = event.getTransportName();
      String backendName = eventContext.getBackendName();
      String tag = Logging.tagFor("SQLiteEventStore");
      if (Log.isLoggable(tag, Log.DEBUG)) {
         Log.d(tag, "Storing event with priority=" + priority + ", name=" + transportName + " for destination " + backendName);
      }

      // The kind-2 callback returns the events row id, or -1 when the database is full, so a value
      // of at least 1 means the event was stored.
      long rowId = (Long)store.runInTransaction(new StoreCallbacks(store, event, eventContext, 2));
      if (rowId >= 1L) {
         new SavedEvent(rowId, eventContext, event);
      }

      // schedule is called whether the event was stored or dropped.
      scheduler.uploadScheduler.schedule(eventContext, 1, false);
      return null;
   }

   @Override
   public void configureSurface(SurfaceRequest request) {
      // Owner is the PreviewHost, context the SurfaceProducer, and payload the CameraCallback
      // given to the result handler.
      PreviewHost host = (PreviewHost)this.owner;
      host.getClass();
      q_2 surfaceCallback = new q_2(request, 4);
      TextureRegistry.SurfaceProducer producer = (TextureRegistry.SurfaceProducer)this.context;
      producer.setCallback(surfaceCallback);
      // The size is set before getForcedNewSurface, so the new surface is requested only after the
      // request's resolution has been applied.
      producer.setSize(request.resolution.getWidth(), request.resolution.getHeight());
      Surface surface = producer.getForcedNewSurface();
      // Each call creates a new single-thread executor for the surface result.
      request.provideSurface(surface, Executors.newSingleThreadExecutor(), new SurfaceResultHandler(host, surface, (CameraCallback)this.payload));
   }
}
