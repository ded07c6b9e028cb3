/*
 * Bridges a Flutter method channel to host-provided video players. registerWith fetches the host
 * video service, installs one handler on "vessel/videoPlayer", and disposes all players when the
 * Flutter view is destroyed. "create" allocates a Flutter surface texture, builds a player through
 * the host service, picks its data source and stores it in a map keyed by texture id. Every later
 * per-player call carries that texture id and is routed through the map to the private dispatcher.
 * "init" and view destruction dispose and clear every stored player.
 */
package com.bytedance.flutter.vessel.component.video;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.flutter.vessel.host.VesselServiceRegistry;
import com.bytedance.flutter.vessel.host.api.video.IHostVideoPlayerService;
import com.bytedance.flutter.vessel.host.api.video.IHostVideoService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.c_2;
import io.flutter.view.h;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VLVideoPlugin implements MethodChannel.MethodCallHandler {
  private static final String DATASOURCE_TYPE_ASSET = "asset";
  private static final String DATASOURCE_TYPE_NETWORK = "network";
  private static final String DATASOURCE_TYPE_TOUTIAO = "toutiao";
  private static final String DATASOURCE_TYPE_VIDEOID = "videoId";
  private static final String DATASOURCE_TYPE_FILE = "file";

  /**
   * Static and shared, and reassigned on each registerWith. When it is null, preload calls do
   * nothing but still succeed, and "create" fails with an error.
   */
  private static IHostVideoService sVideoService;

  private final PluginRegistry.Registrar registrar;
  /**
   * Owned by this plugin instance. Entries are added only by "create", removed by "dispose", and
   * emptied by disposeAll.
   */
  private final Map<Long, IHostVideoPlayerService> videoPlayers;

  public static void registerWith(PluginRegistry.Registrar registrar) {
    sVideoService = VesselServiceRegistry.getService(IHostVideoService.class);
    VLVideoPlugin plugin = new VLVideoPlugin(registrar);
    final MethodChannel channel =
        new MethodChannel(registrar.messenger(), "vessel/videoPlayer");
    channel.setMethodCallHandler(plugin);
    registrar.addViewDestroyListener(
        new PluginRegistry.ViewDestroyListener() {
          @Override
          public boolean onViewDestroy(c_2 view) {
            plugin.disposeAll();
            return false;
          }
        });
  }

  private VLVideoPlugin(PluginRegistry.Registrar registrar) {
    this.registrar = registrar;
    this.videoPlayers = new HashMap<>();
  }

  /**
   * The map is cleared after disposing, so later calls for those texture ids fall through to the
   * unknown-id reply of null.
   */
  private void disposeAll() {
    for (IHostVideoPlayerService player : videoPlayers.values()) {
      player.dispose();
    }
    videoPlayers.clear();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Log.d("video tag", "on method call. " + call.method + " arg = " + call.arguments);
    switch (call.method) {
      // Missing optional arguments get defaults: isSystemPlayer false, resolution 2, preloadSize
      // 0. For example, a call with only a videoId becomes preloadById(id, false, 2, 0). The reply
      // is success whether or not a host service exists.
      case "preloadByVideoIdAndUrls": {
        if (sVideoService != null) {
          String videoId = (String) call.argument("videoId");
          Boolean isSystemPlayer = (Boolean) call.argument("isSystemPlayer");
          Integer resolution = (Integer) call.argument("resolution");
          Integer preloadSize = (Integer) call.argument("preloadSize");

          if (isSystemPlayer == null) {
            isSystemPlayer = false;
          }
          if (resolution == null) {
            resolution = 2;
          }
          if (preloadSize == null) {
            preloadSize = 0;
          }

          sVideoService.preloadById(videoId, isSystemPlayer, resolution, preloadSize);
        }
        result.success(null);
        break;
      }
      // Uses the same defaults as preloading, except that there is no preload size.
      case "cancelPreloadByVideoIdAndUrls": {
        if (sVideoService != null) {
          String videoId = (String) call.argument("videoId");
          Boolean isSystemPlayer = (Boolean) call.argument("isSystemPlayer");
          Integer resolution = (Integer) call.argument("resolution");

          if (isSystemPlayer == null) {
            isSystemPlayer = false;
          }
          if (resolution == null) {
            resolution = 2;
          }

          sVideoService.cancelPreloadById(videoId, isSystemPlayer, resolution);
        }
        result.success(null);
        break;
      }
      // Gives Dart a clean state by disposing every player left from earlier use of this channel.
      case "init": {
        disposeAll();
        result.success(null);
        break;
      }
      case "create": {
        // This returns null when no foreground activity is attached, so no texture can be made.
        h view = registrar.textures();
        if (view == null) {
          result.error(
              "no_activity",
              "video_player plugin requires a foreground activity",
              null);
          return;
        }
        h.a_2 handle = view.createSurfaceTexture();
        // The texture id is appended to the event channel name, so each player has its own stream.
        // For example, id 7 listens on "flutter.io/videoPlayer/videoEvents7".
        EventChannel eventChannel =
            new EventChannel(
                registrar.messenger(), "flutter.io/videoPlayer/videoEvents" + handle.b());

        String dataSoruceType = (String) call.argument("type");
        // Every failure below releases the texture and answers, so Dart is never left waiting.
        if (dataSoruceType == null) {
          handle.c();
          result.error("params error", "type is null", null);
          break;
        }
        if (sVideoService == null) {
          handle.c();
          result.error("create error", "宿主未实现该接口", null);
          return;
        }

        // The application context is passed so the player does not hold the activity itself.
        IHostVideoPlayerService player = sVideoService.createPlayerWithArgs(registrar.activeContext().getApplicationContext(), eventChannel, handle);
        if (player == null) {
          handle.c();
          result.error("create error", "failed to create video player", null);
          return;
        }

        // The destroy observer is attached only when the activity exposes a Lifecycle. Otherwise
        // players get no activity-destroyed notice.
        if (registrar.activity() instanceof LifecycleOwner) {
          LifecycleOwner owner = (LifecycleOwner) registrar.activity();
          owner.getLifecycle().addObserver(new PlayerDisposeObserver(owner.getLifecycle(), handle.b(), videoPlayers));
        }

        // The type string chooses how the source is set. An unknown type leaves the player
        // registered without a source.
        switch (dataSoruceType) {
          case DATASOURCE_TYPE_TOUTIAO:
            String videoId = (String) call.argument(DATASOURCE_TYPE_VIDEOID);
            // For this type, an empty or missing videoId makes the host preprocess the url list
            // and uri into a single network url. Otherwise the video id is used.
            if (TextUtils.isEmpty(videoId) && sVideoService != null) {
              List<String> urls = (List<String>) call.argument("urls");
              String uri = (String) call.argument("uri");
              String preProcessForTTM = sVideoService.preProcess(urls, uri);
              player.setNetworkUrl(preProcessForTTM);
            } else {
              player.setVideoId(videoId);
            }
            break;
          case DATASOURCE_TYPE_VIDEOID:
            player.setVideoId((String) call.argument(DATASOURCE_TYPE_VIDEOID));
            break;
          case DATASOURCE_TYPE_ASSET: {
            String asset;
            // When a package is given, the asset key is resolved within that package.
            if (call.argument("package") != null) {
              asset = registrar.lookupKeyForAsset((String) call.argument("asset"), (String) call.argument("package"));
            } else {
              asset = registrar.lookupKeyForAsset((String) call.argument("asset"));
            }
            player.setAssetName(asset);
            break;
          }
          case DATASOURCE_TYPE_NETWORK:
            player.setNetworkUrl((String) call.argument("uri"));
            break;
          case DATASOURCE_TYPE_FILE:
            player.setLocalSource((String) call.argument("uri"));
            break;
          default:
            break;
        }
        // The player is stored under the texture id only after its source is set. Dart receives
        // that id plus whether the host chose the system player.
        videoPlayers.put(handle.b(), player);

        Map<String, Object> reply = new HashMap<>();
        reply.put("textureId", handle.b());
        reply.put("isSystemPlayer", player.isSystemPlayer());
        result.success(reply);
        break;
      }
      default: {
        // Every method not handled above must carry a textureId. It is read as a Number because
        // the codec may deliver it as Integer or Long. An id with no stored player, for example
        // after "dispose", gets null instead of an error.
        long textureId = ((Number) call.argument("textureId")).longValue();
        IHostVideoPlayerService player = videoPlayers.get(textureId);
        if (player == null) {
          result.success(null);
          return;
        }
        onMethodCall(call, result, textureId, player);
        break;
      }
    }
  }

  /**
   * Dispatches a call to one already-resolved player. Method names it does not know are answered
   * with notImplemented.
   */
  private void onMethodCall(MethodCall call, MethodChannel.Result result, long textureId, IHostVideoPlayerService player) {
    switch (call.method) {
      case "setLooping":
        player.setLooping((Boolean) call.argument("looping"));
        result.success(null);
        break;
      case "setVolume":
        player.setVolume((Double) call.argument("volume"));
        result.success(null);
        break;
      case "setSpeed": {
        Double speed = (Double) call.argument("speed");
        // A missing, zero or negative speed is rejected with an error and never reaches the
        // player.
        if (speed != null && speed > 0) {
          player.setSpeed(speed.floatValue());
          result.success(null);
        } else {
          result.error("params error", "Speed must be larger than 0", null);
        }
        break;
      }
      case "play":
        player.play();
        // The reply is the current wall-clock time in milliseconds, sent as a double.
        result.success((double) System.currentTimeMillis());
        break;
      case "pause":
        player.pause();
        result.success(null);
        break;
      case "seekTo": {
        int location = ((Number) call.argument("location")).intValue();
        // The reply is deferred until the player reports completion, and it carries the player's
        // success flag.
        player.seekTo(location, new VesselSeekCompletionListener() {
          @Override
          public void onCompletion(boolean isSuccess) {
            result.success(isSuccess);
          }
        });
        break;
      }
      case "playWithStartTime": {
        int location = ((Number) call.argument("location")).intValue();
        player.playWithStartTime(location);
        result.success(null);
        break;
      }
      case "getWatchedDuration": {
        result.success(player.getWatchedDuration());
        break;
      }
      case "currentPlaybackTime": {
        result.success(player.getPosition());
        break;
      }
      case "dispose": {
        player.dispose();
        // Removing the entry means later calls with this id get the null reply from the unknown-id
        // path.
        videoPlayers.remove(textureId);
        result.success(null);
        break;
      }
      case "setMute": {
        Boolean muted = (Boolean) call.argument("mute");
        // A missing mute flag leaves the player unchanged but still answers success.
        if (muted != null) {
          player.setIsMute(muted);
        }
        result.success(null);
        break;
      }
      case "configResolution": {
        Integer resolution = (Integer) call.argument("resolution");
        // Uses the same default resolution as the preload calls.
        if (resolution == null) {
          resolution = 2;
        }
        player.configResolution(resolution);
        result.success(null);
        break;
      }
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Observes one activity lifecycle for one texture id and reads the shared player map. On
   * ON_DESTROY it unregisters itself and, if the player is still stored, notifies it. It neither
   * disposes the player nor removes it from the map.
   */
  private static class PlayerDisposeObserver implements LifecycleObserver {
    Lifecycle mLifecycle;
    long mTextureId;
    Map<Long, IHostVideoPlayerService> mVideoPlayers;
    PlayerDisposeObserver(Lifecycle lifecycle, long textureId, Map<Long, IHostVideoPlayerService> videoPlayers) {
      mLifecycle = lifecycle;
      mTextureId = textureId;
      mVideoPlayers = videoPlayers;
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
      // The observer is one-shot, so it detaches before doing its work.
      mLifecycle.removeObserver(this);
      IHostVideoPlayerService player = mVideoPlayers.get(mTextureId);
      if (player != null) {
        player.onActivityDestroyed();
      }
    }
  }
}
