package com.gemius.sdk.stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.stream.internal.AudienceEventSender;
import com.gemius.sdk.stream.internal.AudienceEventSenderImpl;
import com.gemius.sdk.stream.internal.BreakType;
import com.gemius.sdk.stream.internal.EventCategory;
import com.gemius.sdk.stream.internal.PlayerConfig;
import com.gemius.sdk.stream.internal.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Facade to the Gemius SDK Player for Streams API. <p>Each {@link Player} instance corresponds to single player in client application and
 * can track multiple programs and their ads.</p>
 * It is possible to serialize/deserialize this class for storing current state, for example when application is killed or moved
 * to background.
 * <p>
 * Note that Context must be set after deserialization, by calling {@link #setContext(Context)}.
 * </p>
 * <p>
 * For sending stream events:
 * <ol>
 * <li>first setContext() and (optionally) set PlayerData: call newProgram() and newAd() for first program and ad,</li>
 * <li>send program and ad events using programEvent() and adEvent(). All events are linked with player, program and ad that they belong to,</li>
 * <li>call newAd() and newProgram() whenever new program or ad is started (it is OK to call newAd() and newProgram() again with the same ids - it
 * will reset the ad/program to the state as if it was just created)</li>
 * <li>events data are saved in the Player object, so Player object can be retrieved and serialized when application is killed or moved to background,</li>
 * </ol>
 * </p>
 */
@SuppressLint("DefaultLocale")
public class Player implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Seconds between CONTINUE hits; each postDelayed converts it with TimeUnit, so 300 becomes
   * 300000 ms. It stays under the 600-second cap in getDuration, so a regular continue hit reports
   * about 300.
   */
  private static final int INTERVAL = 300;
  /**
   * Player config.
   */
  private PlayerConfig config;
  /**
   * Contains program data indexed by program ID.
   */
  private Map<String, Program> programs = new HashMap<>();
  /**
   * Contains ad data indexed by ad ID.
   */
  private Map<String, Ad> ads = new HashMap<>();
  /**
   * Player-specific data.
   */
  private PlayerData playerData;

  /**
   * The no-argument Handler binds to the Looper of the thread that builds the Player, so continue
   * events run on that thread. It is transient and is rebuilt in readObject.
   */
  private transient Handler continueHandler = new Handler();

  /**
   * Null until setContext; while null, failures are rethrown without being reported.
   */
  @Nullable
  private transient ErrorReporter errorReporter;

  /**
   * Null until setContext; sendHit drops every hit while it is null.
   */
  @Nullable
  private transient Context context;

  /**
   * Replaced in readObject and by tests through setAudienceEventSender.
   */
  private AudienceEventSender eventSender = new AudienceEventSenderImpl();

  /**
   * Wall-clock milliseconds, used for event timing and for the player instance ID.
   */
  private static long getCurrentTime() {
    return new Date().getTime();
  }

  /**
   * Adds a player.
   *
   * @param playerID        Player ID.
   * @param hitCollectorHost Hit collector host.
   * @param gemiusID        Gemius ID.
   * @param playerData      Player-specific data. Can be null to initiate default empty values.
   */
  public Player(@NonNull String playerID, @NonNull String hitCollectorHost, @NonNull String gemiusID, @Nullable PlayerData playerData) {
    // The host string is parsed into a Uri once and kept in PlayerConfig.
    this(playerID, Uri.parse(hitCollectorHost), gemiusID, playerData);
  }

  /**
   * Adds a player.
   *
   * @param playerID        Player ID.
   * @param hitCollectorHost Hit collector host.
   * @param gemiusID        Gemius ID.
   * @param playerData      Player-specific data. Can be null to initiate default empty values.
   */
  private Player(
    @NonNull String playerID,
    @NonNull Uri hitCollectorHost,
    @NonNull String gemiusID,
    @Nullable PlayerData playerData) {
    // The instance ID is the creation time in milliseconds written as a decimal string; it is sent
    // as _SPI on every hit.
    this(new PlayerConfig(
      Long.valueOf(getCurrentTime()).toString(),
      playerID,
      gemiusID,
      hitCollectorHost),
      playerData);
  }

  private Player(@NonNull PlayerConfig config, @Nullable PlayerData playerData) {
    this.config = config;
    // A null argument gives default PlayerData; otherwise a clone is stored, or the caller's own
    // object if cloning is refused.
    if (playerData == null) {
      this.playerData = new PlayerData();
    } else {
      this.playerData = clonePlayerData(playerData);
    }

    // Registers the hit collector host with the process-wide cookie configuration as soon as the
    // Player exists.
    Config.get().getCookieHelperConfig().setHitDomain(config.getHitCollectorHost(), true);
  }

  /**
   * Sets the Context for sending events.<br/>
   * Must also be done after Player deserialization.
   *
   * @param context Context for sending events.
   */
  public void setContext(Context context) {
    // Only the application context is kept, so a long-lived Player holds no Activity. The argument
    // must not be null, and the error reporter comes from the dependencies initialised with that
    // context.
    context = context.getApplicationContext();
    Dependencies dependencies = Dependencies.init(context);
    errorReporter = dependencies.getErrorReporter();
    this.context = context;
  }

  @VisibleForTesting
  void setAudienceEventSender(@NonNull AudienceEventSender sender) {
    this.eventSender = sender;
  }

  @VisibleForTesting
  AudienceEventSender getAudienceEventSender() {
    return eventSender;
  }

  /**
   * Creates new ad, or resets ad state to the state as if it was just created. Sends a data hit.
   *
   * @param adID   Ad ID.
   * @param adData Ad-specific data. Must not be null.
   */
  public void newAd(@NonNull String adID, @NonNull AdData adData) {
    // Any Throwable is reported, when a reporter exists, and then rethrown, so failures still
    // reach the caller.
    try {
      // Always a fresh Ad: calling again with the same ID discards position, break and timing
      // state, and cancels any pending continue callback of the old Ad.
      Ad ad = new Ad(adID);
      ad.state = Content.State.NEW;
      ad.started = false;
      if (adData == null) {
        UserLog.w("Player.newAd(): null adData");
        ad.data = new AdData();
      } else {
        ad.data = cloneAdData(adData);
      }
      // put replaces any Ad with the same ID, and the old Ad's pending continue callback is
      // removed so it stops firing.
      Ad oldAd = ads.put(adID, ad);
      if (oldAd != null) continueHandler.removeCallbacks(oldAd.continueEvent);
      // Announces the ad with a DATA hit in the STREAMSPOT category, carrying no program
      // parameters.
      sendHit(null, ad, BaseEvent.EventType.DATA, EventCategory.STREAMSPOT, null);
    } catch (Throwable t) {
      if (errorReporter != null) errorReporter.reportFatalError(t);
      throw t;
    }
  }

  /**
   * Creates new program, or resets program state to the state as if it was just created (can be reset without resetting
   * ad). Sends a data hit.
   *
   * @param programID   Program ID.
   * @param programData Program-specific data. Must not be null.
   */
  public void newProgram(@NonNull String programID, @NonNull ProgramData programData) {
    try {
      // Always a fresh Program, so calling again with the same ID drops its start flags and timing
      // but leaves ads untouched.
      Program program = new Program(programID);
      program.state = Content.State.NEW;
      program.started = false;
      program.programStarted = false;
      if (programData == null) {
        UserLog.w("Player.newProgram(): null programData");
        program.data = new ProgramData();
      } else {
        program.data = cloneProgramData(programData);
      }
      // As in newAd, the replaced Program's pending continue callback is cancelled.
      Program oldProgram = programs.put(programID, program);
      if (oldProgram != null) continueHandler.removeCallbacks(oldProgram.continueEvent);
      // Announces the program with a DATA hit in the STREAMCONTENT category and no ad parameters.
      sendHit(program, null, BaseEvent.EventType.DATA, EventCategory.STREAMCONTENT, null);
    } catch (Throwable t) {
      if (errorReporter != null) errorReporter.reportFatalError(t);
      throw t;
    }
  }

  /**
   * Adds an event for an ad played within a program.
   *
   * @param programID Program ID.
   * @param adID      Ad ID.
   * @param offset    Playback position in seconds since the beginning of the program.
   * @param eventType Event type.
   * @param eventData Event-specific data. Must not be null.
   */
  public void adEvent(@NonNull String programID,
                      @NonNull String adID,
                      @NonNull Integer offset,
                      EventType eventType,
                      @NonNull EventAdData eventData) {
    try {
      // A null argument is tolerated despite the annotation and replaced by empty event data.
      if (eventData == null) {
        UserLog.w("Player.adEvent(): null eventData");
        eventData = new EventAdData();
      }
      Program program = getProgram(programID);
      Ad ad = getAd(adID);
      // Both records must already exist from newProgram and newAd; otherwise the event is logged
      // and dropped without a hit.
      if (program == null || ad == null) {
        UserLog.e("Program or ad doesn't exist. newProgram and newAd method should be invoked first.");
        return;
      }

      // One timestamp serves the whole event, so the reported duration and the new lastActionTime
      // agree.
      long eventTime = getCurrentTime();
      // PLAY and the three CHANGE_* types have dedicated paths; every other type takes the generic
      // path. A null eventType throws NullPointerException here, which is reported and rethrown.
      switch (eventType) {
        case PLAY:
          postAdPlayEvent(program, ad, offset, eventData, eventTime);
          break;
        case CHANGE_QUAL:
        case CHANGE_RES:
        case CHANGE_VOL:
          postAdChangeParamEvent(program, ad, offset, eventType, eventData, eventTime);
          break;
        default:
          postGenericAdEvent(program, ad, offset, eventType, eventData, eventTime);
      }
    } catch (Throwable t) {
      if (errorReporter != null) errorReporter.reportFatalError(t);
      throw t;
    }
  }

  /**
   * Adds an event for a program.
   *
   * @param programID Program ID.
   * @param offset    Playback position in seconds since the beginning of the program.
   * @param eventType Event type.
   * @param eventData Event-specific data. Must not be null.
   */
  public void programEvent(@NonNull String programID,
                           @NonNull Integer offset,
                           EventType eventType,
                           @NonNull EventProgramData eventData) {
    try {
      // Same null handling as adEvent.
      if (eventData == null) {
        UserLog.w("Player.programEvent(): null eventData");
        eventData = new EventProgramData();
      }
      Program program = getProgram(programID);
      // Events for an unknown program ID are logged and dropped.
      if (program == null) {
        UserLog.e("Program doesn't exist. newProgram method should be invoked first.");
        return;
      }

      long eventTime = getCurrentTime();
      switch (eventType) {
        case PLAY:
          postProgramPlayEvent(program, offset, eventData, eventTime);
          break;
        case CHANGE_QUAL:
        case CHANGE_RES:
        case CHANGE_VOL:
          postProgramChangeParamEvent(program, offset, eventType, eventData, eventTime);
          break;
        default:
          postGenericProgramEvent(program, offset, eventType, eventData, eventTime);
      }
    } catch (Throwable t) {
      if (errorReporter != null) errorReporter.reportFatalError(t);
      throw t;
    }
  }

  /**
   * Starts or resumes an ad inside a program and arms its continue timer.
   */
  private void postAdPlayEvent(@NonNull Program program,
                               @NonNull Ad ad,
                               Integer offset,
                               @NonNull EventAdData eventData,
                               long eventTime) {
    // Sends PAUSE for every program and ad in PLAY, this ad included, and moves them to EVENT.
    // Unless its program record is missing, this ad is therefore not in PLAY afterwards, so the
    // _SED computed below is normally 0.
    stopAll();

    String programID = program.id;
    String adID = ad.id;

    Integer adDuration = eventData.getAdDuration();
    if (adDuration != null) {
      ad.data.setDuration(adDuration);
    }
    ad.data.addCustomParameters(eventData.getCustomParameters());

    // Break type is taken from the program's stored duration and this offset, before the ad fields
    // are overwritten.
    BreakType breakType = getBreakType(program, offset);
    // The category compares the ad's old started flag, program and position with this event, so it
    // must run before those fields are updated below.
    EventCategory eventCategory = getAdEventCategory(program, ad, eventData, breakType);

    Map<String, String> params = new HashMap<>();
    Utils.putNotNull(params, "_SCO", offset);
    params.put("_SED", Integer.toString(getDuration(ad, eventTime)));
    // Event play parameters are added last and win over _SCO or _SED on any shared key.
    params.putAll(eventData.getPlayEventParameters());

    ad.lastActionTime = eventTime;
    ad.adPosition = eventData.getAdPosition();
    ad.breakSize = eventData.getBreakSize();
    ad.breakType = breakType;

    ad.state = Content.State.PLAY;
    ad.started = true;
    ad.currentProgramID = programID;
    ad.currentAdPosition = eventData.getAdPosition();

    // An ad outside a post-roll counts as starting the program, so the program's own PLAY later
    // gets START or PLAY rather than PROGRAMSTART.
    if (breakType != BreakType.POST) {
      program.programStarted = true;
    }

    // The hit is sent before volume and resolution are stored, so it carries the previous player
    // values and the new ones appear from the next hit on.
    sendHit(program, ad, BaseEvent.EventType.STREAM, eventCategory, params);

    Integer volume = eventData.getVolume();
    if (volume != null) {
      playerData.setVolume(volume);
    }
    String resolution = eventData.getResolution();
    if (resolution != null) {
      playerData.setResolution(resolution);
    }

    // The previous continue callback of this ad was cancelled by stopAll if the ad was playing.
    // The new one captures the current error reporter.
    ad.continueEvent = new ContinueEvent(this, programID, adID, ad, errorReporter);
    continueHandler.postDelayed(ad.continueEvent, TimeUnit.SECONDS.toMillis(INTERVAL));
  }

  /**
   * Program counterpart of postAdPlayEvent: pause everything, pick the category, send the hit,
   * reset start flags and arm the continue timer.
   */
  private void postProgramPlayEvent(@NonNull Program program,
                                    @Nullable Integer offset,
                                    @NonNull EventProgramData eventData,
                                    long eventTime) {
    stopAll();

    String programID = program.id;
    Integer programDuration = eventData.getProgramDuration();
    if (programDuration != null) {
      program.data.setDuration(programDuration);
    }

    program.data.addCustomParameters(eventData.getCustomParameters());

    // Computed before started and programStarted are set, so the first PLAY after newProgram
    // yields PROGRAMSTART and a resume yields PLAY.
    EventCategory eventCategory = getProgramEventCategory(program);

    Map <String, String> params = new HashMap <>();
    Utils.putNotNull(params, "_SCO", offset);
    params.put("_SED", Integer.toString(getDuration(program, eventTime)));
    params.putAll(eventData.getPlayEventParameters());

    program.lastActionTime = eventTime;
    program.partID = eventData.getPartID();
    program.state = Content.State.PLAY;
    program.started = true;
    program.programStarted = true;
    // As with ads, the hit carries volume and resolution from before this event.
    sendHit(program, null, BaseEvent.EventType.STREAM, eventCategory, params);

    Integer volume = eventData.getVolume();
    if (volume != null) {
      playerData.setVolume(volume);
    }
    String resolution = eventData.getResolution();
    if (resolution != null) {
      playerData.setResolution(resolution);
    }

    // Every ad loses its started flag, so the next ad PLAY is classed as a new start.
    for (Map.Entry<String, Ad> adEntry : ads.entrySet()) {
      adEntry.getValue().started = false;
    }
    // Other programs lose both flags and will report PROGRAMSTART when played again; the current
    // program keeps its own.
    for (Map.Entry<String, Program> programEntry : programs.entrySet()) {
      if (!programEntry.getKey().equals(programID)) {
        programEntry.getValue().started = false;
        programEntry.getValue().programStarted = false;
      }
    }
    program.continueEvent = new ContinueEvent(this, programID, null, program, errorReporter);
    continueHandler.postDelayed(program.continueEvent, TimeUnit.SECONDS.toMillis(INTERVAL));
  }

  /**
   * Reports a volume, quality or resolution change as a CONTINUE hit without changing state or
   * touching the continue timer.
   */
  private void postAdChangeParamEvent(@NonNull Program program,
                                      @NonNull Ad ad,
                                      @Nullable Integer offset,
                                      EventType eventType,
                                      @NonNull EventAdData eventData,
                                      long eventTime) {
    Map<String, String> params = new HashMap<>();
    Utils.putNotNull(params, "_SCO", offset);
    // Duration is measured before lastActionTime moves: with PLAY at 0 ms and this event at 42000
    // ms the hit reports 42, and the next continue hit counts from 42 s.
    params.put("_SED", Integer.toString(getDuration(ad, eventTime)));
    params.putAll(eventData.getChangeParamEventParameters());

    ad.lastActionTime = eventTime;
    Integer adDuration = eventData.getAdDuration();
    if (adDuration != null) {
      ad.data.setDuration(adDuration);
    }
    ad.data.addCustomParameters(eventData.getCustomParameters());

    sendHit(program, ad, BaseEvent.EventType.STREAM, EventCategory.CONTINUE, params);

    String resolution = eventData.getResolution();
    if (resolution != null) {
      playerData.setResolution(resolution);
    }
    Integer volume = eventData.getVolume();
    if (volume != null) {
      playerData.setVolume(volume);
    }
    // Quality is stored after the hit, so it shows on later hits only.
    String quality = eventData.getQuality();
    if (quality != null) {
      ad.data.setQuality(quality);
    }
  }

  /**
   * Program counterpart of postAdChangeParamEvent, with the same timing and ordering.
   */
  private void postProgramChangeParamEvent(@NonNull Program program,
                                           @Nullable Integer offset,
                                           EventType eventType,
                                           @NonNull EventProgramData eventData,
                                           long eventTime) {
    Integer programDuration = eventData.getProgramDuration();
    if (programDuration != null) {
      program.data.setDuration(programDuration);
    }
    program.data.addCustomParameters(eventData.getCustomParameters());

    Map<String, String> params = new HashMap<>();
    Utils.putNotNull(params, "_SCO", offset);
    params.put("_SED", Integer.toString(getDuration(program, eventTime)));
    params.putAll(eventData.getChangeParamEventParameters());

    program.lastActionTime = eventTime;

    sendHit(program, null, BaseEvent.EventType.STREAM, EventCategory.CONTINUE, params);

    String resolution = eventData.getResolution();
    if (resolution != null) {
      playerData.setResolution(resolution);
    }
    Integer volume = eventData.getVolume();
    if (volume != null) {
      playerData.setVolume(volume);
    }
    String quality = eventData.getQuality();
    if (quality != null) {
      program.data.setQuality(quality);
    }
  }

  /**
   * Handles pause, stop, seek, buffer and similar ad events and always ends the continue timer.
   */
  private void postGenericAdEvent(@NonNull Program program,
                                  @NonNull Ad ad,
                                  @Nullable Integer offset,
                                  EventType eventType,
                                  @NonNull EventAdData eventData,
                                  long eventTime) {
    Integer adDuration = eventData.getAdDuration();
    if (adDuration != null) {
      ad.data.setDuration(adDuration);
    }
    ad.data.addCustomParameters(eventData.getCustomParameters());

    Map<String, String> params = new HashMap<>();
    Utils.putNotNull(params, "_SCO", offset);
    params.put("_SED", Integer.toString(getDuration(ad, eventTime)));
    params.putAll(convertEventParams(eventData));

    ad.lastActionTime = eventTime;
    // Only stopping types clear started, so a PLAY after PAUSE or BUFFER is classed as PLAY while
    // a PLAY after STOP is a new START.
    if (eventType == EventType.STOP || eventType == EventType.COMPLETE || eventType == EventType.CLOSE) {
      ad.started = false;
    }

    ad.state = Content.State.EVENT;
    // The hit category is looked up by the event type's name, so every type reaching this path
    // needs an EventCategory constant of the same name; otherwise valueOf throws
    // IllegalArgumentException.
    sendHit(program, ad, BaseEvent.EventType.STREAM, EventCategory.valueOf(eventType.toString()), params);

    // Cancels the timer explicitly; ContinueEvent also exits on its own when the state is no
    // longer PLAY.
    continueHandler.removeCallbacks(ad.continueEvent);
    ad.continueEvent = null;
  }

  private void postGenericProgramEvent(@NonNull Program program,
                                       @Nullable Integer offset,
                                       EventType eventType,
                                       @NonNull EventProgramData eventData,
                                       long eventTime) {
    Integer programDuration = eventData.getProgramDuration();
    if (programDuration != null) {
      program.data.setDuration(programDuration);
    }
    program.data.addCustomParameters(eventData.getCustomParameters());

    Map<String, String> params = new HashMap<>();
    Utils.putNotNull(params, "_SCO", offset);
    params.put("_SED", Integer.toString(getDuration(program, eventTime)));
    params.putAll(convertEventParams(eventData));

    program.lastActionTime = eventTime;
    // Clearing both flags makes the next program PLAY report PROGRAMSTART.
    if (eventType == EventType.STOP || eventType == EventType.COMPLETE || eventType == EventType.CLOSE) {
      program.started = false;
      program.programStarted = false;
    }

    program.state = Content.State.EVENT;
    sendHit(program, null, BaseEvent.EventType.STREAM, EventCategory.valueOf(eventType.toString()), params);

    continueHandler.removeCallbacks(program.continueEvent);
    program.continueEvent = null;
  }

  /**
   * Builds and sends one hit. Later sources override earlier ones on shared keys: category, then
   * player, program, ad and event parameters.
   */
  private void sendHit(@Nullable Program program, @Nullable Ad ad, BaseEvent.EventType eventType, @NonNull EventCategory eventCategory, @Nullable Map<String, String> params) {
    Map<String, String> extra = new HashMap<>();
    extra.put("_EC", eventCategory.getParameterString());
    extra.putAll(getPlayerParams());

    if (program != null) {
      extra.putAll(getProgramParams(program));
    }
    if (ad != null) {
      extra.putAll(getAdParams(ad));
    }
    if (params != null) {
      extra.putAll(params);
    }

    // Checked only after the callers have already updated state, so a hit without a context is
    // lost, not queued.
    if (context == null) {
      UserLog.e("Player: Context not set, cannot send event. Please call Player.setContext().");
      return;
    }
    AudienceEvent event = new AudienceEvent(context);
    event.setHitCollectorHost(config.getHitCollectorHost().toString());
    event.setScriptIdentifier(config.getGemiusID());
    event.setEventType(eventType);
    event.setExtraParameters(extra);
    eventSender.sendEvent(event);
  }


  /**
   * Programs are paused before ads, each with a PAUSE hit carrying no offset and empty event data.
   */
  private void stopAll() {
    long currentTime = getCurrentTime();
    for (Program program : programs.values()) {
      if (program.state == Content.State.PLAY) {
        postGenericProgramEvent(program, null, EventType.PAUSE, new EventProgramData(), currentTime);
      }
    }
    for (Ad ad : ads.values()) {
      if (ad.state == Content.State.PLAY) {
        Program program = getProgram(ad.currentProgramID);
        if (program != null) {
          postGenericAdEvent(program, ad, null, EventType.PAUSE, new EventAdData(), currentTime);
        } else {
          // An ad whose program record is missing stays in PLAY and is only logged.
          SDKLog.e("No current program found for ad: " + ad);
        }
      }
    }
  }

  @NonNull
  private Map <String, String> getAdParams(@NonNull Ad ad) {
    Map <String, String> params = new HashMap <>();
    // _SA carries the ad ID; the ad's own parameters are merged after it.
    params.put("_SA", ad.id);
    params.putAll(ad.getAllParameters());
    return params;
  }

  @NonNull
  private Map <String, String> getPlayerParams() {
    Map <String, String> params = new HashMap <>();
    // _SPI is the per-instance creation-time ID and _SP the caller's player ID.
    params.put("_SPI", config.getInstanceID());
    params.put("_SP", config.getPlayerID());
    params.putAll(playerData.getAllParameters());
    return params;
  }

  @NonNull
  private Map <String, String> getProgramParams(@NonNull Program program) {
    Map <String, String> params = new HashMap <>();
    params.put("_SC", program.id);
    params.putAll(program.getAllParameters());
    return params;
  }

  @NonNull
  private Map <String, String> convertEventParams(@NonNull EventData eventData) {
    // Only the list ID is taken from generic event data, and only when it is not null.
    Map <String, String> params = new HashMap <>();
    Utils.putNotNull(params, "_SL", eventData.getListID());
    return params;
  }

  /**
   * Returns whole seconds since lastActionTime, only while content is in PLAY. With lastActionTime
   * 1000 and eventTime 61500 it returns 60; 1999 ms truncates to 1. Gaps over 600 s or negative
   * gaps from a clock change give 0, as does any non-PLAY state.
   */
  private int getDuration(@NonNull Content content, long eventTime) {
    Long lastActionTime = content.lastActionTime;

    if (content.state == Content.State.PLAY && lastActionTime != null) {
      int duration = Long.valueOf(
        (eventTime - lastActionTime) / 1000)
        .intValue();

      if (duration >= 0 && duration <= 10 * 60) {
        return duration;
      }
    }

    return 0;
  }

  @NonNull
  private BreakType getBreakType(@NonNull Program program, @Nullable Integer offset) {
    // Missing duration counts as 0, a missing transmission type as -1, and a missing offset below
    // as 0.
    Integer dataDuration = program.data.getDuration();
    int duration = dataDuration != null ? dataDuration : 0;
    Integer dataTransmissionType = program.data.getTransmissionType();
    int transmissionType = dataTransmissionType != null ? dataTransmissionType : -1;
    if (offset == null) {
      offset = 0;
    }
    return getBreakType(offset, duration, transmissionType);
  }

  /**
   * Live transmission wins over any offset. For short content of 100 s or less, offset 0 or less
   * is PRE and offset at or past the duration is POST; for longer content the first and last 5 s
   * decide. Duration 600: offset 3 is PRE, 596 is POST, 300 is MID. Duration 0 with offset 10 is
   * MID.
   */
  @NonNull
  private BreakType getBreakType(int offset, int duration, int transmissionType) {
    if (transmissionType == ProgramData.TRANSMISSION_TYPE_LIVE) {
      return BreakType.LIVE;
    }

    if (duration < 0) {
      return BreakType.UNKNOWN;
    }

    // pre
    if ((duration <= 100 && offset <= 0) ||
      (duration > 100 && offset < 5)) {
      return BreakType.PRE;
    }

    // post
    if (duration > 0 &&
      ((duration <= 100 && offset >= duration)
        || (duration > 100 && offset > duration - 5))) {
      return BreakType.POST;
    }

    return BreakType.MID;
  }

  @NonNull
  private EventCategory getAdEventCategory(@NonNull Program program,
                                           @NonNull Ad ad,
                                           @NonNull EventAdData eventData,
                                           BreakType breakType) {
    // Ad positions count as changed only when both the stored and the new value are present and
    // differ.
    Integer currentAdPosition = ad.currentAdPosition;
    Integer eventDataAdPosition = eventData.getAdPosition();
    boolean posChanged = currentAdPosition != null &&
      eventDataAdPosition != null &&
      !currentAdPosition.equals(eventDataAdPosition);

    // When started is false the program ID comparison is skipped, so a null currentProgramID is
    // never dereferenced here.
    boolean start = !ad.started ||
      !ad.currentProgramID.equals(program.id) ||
      posChanged;

    // A starting ad before the program has begun, other than a post-roll, is reported as
    // PROGRAMSTART.
    if (start && breakType != BreakType.POST && !program.programStarted) {
      return EventCategory.PROGRAMSTART;
    } else if (start) {
      return EventCategory.START;
    } else {
      return EventCategory.PLAY;
    }
  }

  @NonNull
  private EventCategory getProgramEventCategory(@NonNull Program program) {

    // programStarted is checked first; a program started but later stopped, with programStarted
    // still set by an ad, reports START.
    if (!program.programStarted) {
      return EventCategory.PROGRAMSTART;
    } else if (program.started) {
      return EventCategory.PLAY;
    } else {
      return EventCategory.START;
    }
  }

  @Nullable
  private Program getProgram(@Nullable String programID) {
    // Null IDs give null without a map lookup, which lets ContinueEvent pass a null ad ID for
    // program timers.
    if (programID == null) {
      return null;
    }
    return programs.get(programID);
  }

  @Nullable
  private Ad getAd(@Nullable String adID) {
    if (adID == null) {
      return null;
    }
    return ads.get(adID);
  }

  /**
   * Writes four JSON strings in a fixed order that readObject reads back in the same order. Each
   * string must encode to at most 65535 bytes, the writeUTF limit. Gson skips transient fields, so
   * pending continue callbacks are not stored.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      Gson gson = Dependencies.get().getGson();

      out.writeUTF(gson.toJson(config));
      out.writeUTF(gson.toJson(playerData));
      out.writeUTF(gson.toJson(programs));
      out.writeUTF(gson.toJson(ads));
    } catch (JsonParseException e) {
      throw new IOException(e);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Field initializers do not run on deserialization and writeObject does not store these two,
    // so both are rebuilt here. Context and error reporter stay null until setContext, and no
    // continue timers are restarted.
    continueHandler = new Handler();
    eventSender = new AudienceEventSenderImpl();

    try {
      Gson gson = Dependencies.get().getGson();

      config = gson.fromJson(in.readUTF(), PlayerConfig.class);
      playerData = gson.fromJson(in.readUTF(), PlayerData.class);
      programs = gson.fromJson(in.readUTF(), new TypeToken<Map<String, Program>>() {}.getType());
      ads = gson.fromJson(in.readUTF(), new TypeToken<Map<String, Ad>>() {}.getType());
    } catch (JsonParseException e) {
      throw new IOException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Player player = (Player) o;

    if (!config.equals(player.config)) return false;
    if (!programs.equals(player.programs)) return false;
    if (!ads.equals(player.ads)) return false;
    return playerData.equals(player.playerData);

  }

  @Override
  public int hashCode() {
    int result = config.hashCode();
    result = 31 * result + programs.hashCode();
    result = 31 * result + ads.hashCode();
    result = 31 * result + playerData.hashCode();
    return result;
  }

  /**
   * The three clone helpers fall back to sharing the caller's object when cloning is refused.
   */
  private static PlayerData clonePlayerData(@NonNull PlayerData playerData) {
    try {
      return (PlayerData) playerData.clone();
    } catch (CloneNotSupportedException e) {
      return playerData;
    }
  }

  private static AdData cloneAdData(@NonNull AdData adData) {
    try {
      return (AdData) adData.clone();
    } catch (CloneNotSupportedException e) {
      return adData;
    }
  }

  private static ProgramData cloneProgramData(@NonNull ProgramData programData) {
    try {
      return (ProgramData) programData.clone();
    } catch (CloneNotSupportedException e) {
      return programData;
    }
  }

  /**
   * Types other than PLAY and CHANGE_* are mapped to EventCategory by name in the generic paths.
   */
  public enum EventType {
    PLAY,
    PAUSE,
    STOP,
    CLOSE,
    BUFFER,
    BREAK,
    SEEK,
    COMPLETE,
    SKIP,
    NEXT,
    PREV,
    CHANGE_VOL,
    CHANGE_QUAL,
    CHANGE_RES
  }

  /**
   * State shared by programs and ads: NEW after creation, PLAY after a play event, EVENT after any
   * generic event including PAUSE from stopAll.
   */
  private abstract static class Content {
    public final String id;
    public State state;
    /**
     * Cleared by STOP, COMPLETE or CLOSE and, for ads, by any program PLAY; it decides between
     * START and PLAY categories.
     */
    public Boolean started;
    /**
     * <code>null</code> when no action yet.
     */
    public Long lastActionTime;

    /**
     * Pending continue callback, or null when none is armed; it is transient and never persisted.
     */
    public transient ContinueEvent continueEvent;

    protected Content(String id) {
      this.id = id;
    }

    public enum State {
      NEW, PLAY, EVENT
    }

    /**
     * Equality ignores the ID and the pending callback; map keys already carry the ID.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Content content = (Content) o;

      if (state != content.state) return false;
      if (started != null ? !started.equals(content.started) : content.started != null) return false;
      return lastActionTime != null ? lastActionTime.equals(content.lastActionTime) : content.lastActionTime == null;

    }

    @Override
    public int hashCode() {
      int result = state != null ? state.hashCode() : 0;
      result = 31 * result + (started != null ? started.hashCode() : 0);
      result = 31 * result + (lastActionTime != null ? lastActionTime.hashCode() : 0);
      return result;
    }
  }

  private static class Program extends Content {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the program's own PLAY or by a non-post-roll ad PLAY; while false, the next start is
     * reported as PROGRAMSTART.
     */
    public Boolean programStarted;
    public ProgramData data;
    public Integer partID;

    private Program(String id) {
      super(id);
    }

    @CheckResult
    public Map<String, String> getAllParameters() {
      // Returns a new map so hit assembly cannot alter the stored program data.
      return new HashMap <>(data.getAllParameters());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      Program program = (Program) o;

      if (programStarted != null ? !programStarted.equals(program.programStarted) : program.programStarted != null)
        return false;
      if (data != null ? !data.equals(program.data) : program.data != null) return false;
      return partID != null ? partID.equals(program.partID) : program.partID == null;

    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (programStarted != null ? programStarted.hashCode() : 0);
      result = 31 * result + (data != null ? data.hashCode() : 0);
      result = 31 * result + (partID != null ? partID.hashCode() : 0);
      return result;
    }
  }

  private static class Ad extends Content {
    private static final long serialVersionUID = 1L;

    /**
     * Program of the ad's latest PLAY; stopAll uses it to find the program for the PAUSE hit.
     */
    public String currentProgramID;
    /**
     * Set together with adPosition; this copy is used for change detection and adPosition is sent
     * as _SAP.
     */
    public Integer currentAdPosition;
    public AdData data;
    public Integer adPosition;
    public Integer breakSize;
    public BreakType breakType;

    private Ad(String id) {
      super(id);
    }

    @CheckResult
    public Map<String, String> getAllParameters() {
      Map <String, String> params = new HashMap <>(data.getAllParameters());
      Utils.putNotNull(params, "_SAP", adPosition);
      Utils.putNotNull(params, "_SBS", breakSize);
      // The break type is sent lowercased, so MID becomes "mid".
      if (breakType != null) params.put("_SBT", breakType.toString().toLowerCase());
      return params;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      Ad ad = (Ad) o;

      if (currentProgramID != null ? !currentProgramID.equals(ad.currentProgramID) : ad.currentProgramID != null)
        return false;
      if (currentAdPosition != null ? !currentAdPosition.equals(ad.currentAdPosition) : ad.currentAdPosition != null)
        return false;
      if (data != null ? !data.equals(ad.data) : ad.data != null) return false;
      if (adPosition != null ? !adPosition.equals(ad.adPosition) : ad.adPosition != null) return false;
      if (breakSize != null ? !breakSize.equals(ad.breakSize) : ad.breakSize != null) return false;
      return breakType == ad.breakType;

    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (currentProgramID != null ? currentProgramID.hashCode() : 0);
      result = 31 * result + (currentAdPosition != null ? currentAdPosition.hashCode() : 0);
      result = 31 * result + (data != null ? data.hashCode() : 0);
      result = 31 * result + (adPosition != null ? adPosition.hashCode() : 0);
      result = 31 * result + (breakSize != null ? breakSize.hashCode() : 0);
      result = 31 * result + (breakType != null ? breakType.hashCode() : 0);
      return result;
    }
  }

  /**
   * Repeating timer for one program or ad; a null ad ID means the timer belongs to the program.
   */
  private static class ContinueEvent implements Runnable {

    private final Player player;
    private final String programID;
    private final String adID;
    private final Content content;
    @Nullable
    private final ErrorReporter errorReporter;

    public ContinueEvent(Player player, String programID, String adID, Content content, @Nullable ErrorReporter errorReporter) {
      this.player = player;
      this.programID = programID;
      this.adID = adID;
      this.content = content;
      this.errorReporter = errorReporter;
    }

    @Override
    public void run() {
      try {
        // Stops the chain once the content leaves PLAY, even if the callback was not removed.
        if (content.state != Content.State.PLAY) return;
        long eventTime = getCurrentTime();
        Map <String, String> params = new HashMap <>();
        // Duration is read before lastActionTime moves, so each continue hit reports the seconds
        // since the previous hit or action, normally 300.
        params.put("_SED", Integer.toString(player.getDuration(content, eventTime)));
        content.lastActionTime = eventTime;
        Program program = player.getProgram(programID);
        Ad ad = player.getAd(adID);
        player.sendHit(program, ad, BaseEvent.EventType.STREAM, EventCategory.CONTINUE, params);
        // Reschedules itself, so one instance keeps firing until removed or until the state check
        // above ends it.
        player.continueHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(INTERVAL));
      } catch (Throwable t) {
        if (errorReporter != null) errorReporter.reportFatalError(t);
        throw t;
      }
    }
  }
}
