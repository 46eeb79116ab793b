/*
 * Static helpers for a licence server client, Camera2 capture request building, byte-order
 * readers, argument checks, HTTP status-line parsing and tooltips, plus abstract reflection hooks
 * for subclasses. Each licence call (status, enroll, renew) first fetches a challenge for its
 * purpose through requestChallenge. It then builds the proof message from that challenge, signs it
 * with FrameReceiver.sign, and posts the challenge id and proof through postJson, which enforces
 * the expected HTTP status. Shared preferences hold the install id that every challenge request
 * sends. buildCaptureRequest and buildTemplateRequest share applyCaptureIntent and applyConfig,
 * and applyConfig runs after their other settings.
 */
package app.licence;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.View;

import androidx.camera.core.impl.j0_2;
import androidx.camera.core.impl.p0_2;

import camera.Camera2ConfigConverter;

import common.TooltipHandler;
import api.LicenceResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.base64url.EnrollResult;
import app.base64url.FrameReceiver;
import app.base64url.JwtParts;

public abstract class LicenceApi {
  /**
   * Every licence call goes through postJson, which appends its endpoint path to this base;
   * redirects are refused there, so replies come only from this URL itself.
   */
  private static final String BASE_URL = "https://licence.vendor.example";

  /**
   * On API 26 and later the platform tooltip is used directly. Below that, a pending handler
   * anchored to this view is cleared first. Empty or null text then hides an active tooltip on the
   * view and removes its long-click and hover listeners. Non-empty text creates a new
   * TooltipHandler, which this method does not keep.
   */
  public static void setTooltipText(View view, CharSequence tooltipText) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      view.setTooltipText(tooltipText);
    } else {
      final TooltipHandler pending = TooltipHandler.pendingHandler;
      if (pending != null && pending.anchor == view) {
        TooltipHandler.setPendingHandler(null);
      }
      if (TextUtils.isEmpty(tooltipText)) {
        final TooltipHandler active = TooltipHandler.activeHandler;
        if (active != null && active.anchor == view) {
          active.hide();
        }
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
        view.setOnHoverListener(null);
      } else {
        new TooltipHandler(view, tooltipText);
      }
    }
  }

  /**
   * Unsigned 16-bit read of bytes offset and offset+1, high byte first: {0x12, 0x34} gives 4660.
   * Returns 0 when fewer than two bytes remain, so a short buffer reads the same as a real zero.
   */
  public static int readUint16BE(int offset, byte[] data) {
    if (data.length >= offset + 2) return (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    return 0;
  }

  /**
   * Same as readUint16BE with the byte order swapped: {0x34, 0x12} gives 4660, and fewer than two
   * bytes from offset gives 0.
   */
  public static int readUint16LE(int offset, byte[] data) {
    if (data.length >= offset + 2) return (((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff));
    return 0;
  }

  /**
   * data[offset] is not masked, so its sign extends: {0xFF, 0xFE} gives -2.
   */
  public static int readInt16BE(int offset, byte[] data) {
    // The check is length >= offset + 2, so an offset just past the end returns 0 rather than
    // throwing.
    if (data.length >= offset + 2) return (((data[offset] << 8) | (data[offset + 1] & 0xff)));
    return 0;
  }

  /**
   * Signed little-endian: the high byte data[offset + 1] is left unmasked so its sign extends, and
   * {0xFE, 0xFF} gives -2. Returns 0 when fewer than two bytes remain.
   */
  public static int readInt16LE(int offset, byte[] data) {
    if (data.length >= offset + 2) return (((data[offset + 1] << 8) | (data[offset] & 0xff)));
    return 0;
  }

  /**
   * Asks for a "status" challenge, signs its proof message and posts both to the status endpoint,
   * which must answer 200. Only "status" is required in the reply; the other fields default to
   * empty. The challenge's second and third fields are passed on only when a lease came back, so
   * an empty lease also yields empty strings for them.
   */
  public static LicenceResponse requestStatus(Context context)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          SignatureException,
          UnrecoverableEntryException,
          CertificateException,
          JSONException {
    final JwtParts challenge = requestChallenge(context, "status");
    final String proof = FrameReceiver.sign(buildProofMessage(challenge));
    final JSONObject body = new JSONObject();
    body.put("challenge_id", challenge.header);
    body.put("proof", proof);

    final JSONObject response = postJson("/v1/status", body, HttpURLConnection.HTTP_OK);
    final String lease = response.optString("lease", "");
    return new LicenceResponse(
        response.getString("status"),
        response.optString("device_id", ""),
        response.optString("support_id", ""),
        response.optString("channel", ""),
        lease,
        lease.isEmpty() ? "" : challenge.header,
        lease.isEmpty() ? "" : challenge.payload);
  }

  /**
   * A non-null transform takes precedence. A null value is appended as "null" by StringBuilder.
   */
  public static void appendValue(StringBuilder stringBuilder, Object value, functions.ValueTransform transform)
      throws IOException {
    // A transform result that is not a CharSequence throws ClassCastException here. Characters are
    // appended as one char and other objects through String.valueOf.
    if (transform != null) stringBuilder.append((CharSequence) transform.invoke(value));
    else if (value == null || value instanceof CharSequence) stringBuilder.append((CharSequence) value);
    else if (value instanceof Character) stringBuilder.append(((Character) value));
    else stringBuilder.append(String.valueOf(value));
  }

  /**
   * Converts the config into an option set and copies each option's value onto the builder under
   * its capture request key. A later set overwrites an earlier one for the same key, so callers
   * that run this last let the config win over values they set before.
   */
  public static void applyConfig(CaptureRequest.Builder captureRequestBuilder, j0_2 config) {
    final p0_2 configOptions = Camera2ConfigConverter.from(config).build();
    for (androidx.camera.core.impl.c enabledOption :
        (Set<androidx.camera.core.impl.c>) configOptions.c()) {
      final CaptureRequest.Key captureRequestOption = enabledOption.c;
      try {
        captureRequestBuilder.set(captureRequestOption, configOptions.a(enabledOption));
      } catch (IllegalArgumentException e) {
        // Keys the capture request does not know are skipped.
        FrameReceiver.logError(
            "Camera2CaptureRequestBuilder",
            "CaptureRequest.Key is not supported: " + captureRequestOption);
      }
    }
  }

  /**
   * Adds at most one CONTROL_CAPTURE_INTENT entry. A record template gets the preview intent when
   * previewIntentForRecord is set. A video-snapshot template gets the still-capture intent when
   * stillCaptureIntentForVideoSnapshot is set. Otherwise nothing is added and the template's own
   * intent stays; TEMPLATE_RECORD with its flag off, for example, gets no override.
   */
  public static void applyCaptureIntent(
      CaptureRequest.Builder captureRequestBuilder,
      int captureConfigTemplateType,
      workaround.CaptureIntentOptions captureIntentOptions) {
    final Map<CaptureRequest.Key<?>, Object> captureIntentMap;
    if (captureConfigTemplateType == CameraDevice.TEMPLATE_RECORD
        && captureIntentOptions.previewIntentForRecord) {
      captureIntentMap =
          Collections.unmodifiableMap(
              Collections.singletonMap(
                  CaptureRequest.CONTROL_CAPTURE_INTENT,
                  CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW));
    } else if (captureConfigTemplateType == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT) {
      if (captureIntentOptions.stillCaptureIntentForVideoSnapshot) {
        captureIntentMap =
            Collections.unmodifiableMap(
                Collections.singletonMap(
                    CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE));
      } else {
        captureIntentMap = Collections.emptyMap();
      }
    } else {
      captureIntentMap = Collections.emptyMap();
    }
    for (Map.Entry<CaptureRequest.Key<?>, Object> entry : captureIntentMap.entrySet()) {
      captureRequestBuilder.set((CaptureRequest.Key) entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns null when there is no camera device or the config lists no surfaces, and throws
   * IllegalArgumentException when a surface has no entry in attachedSurfaceMap. Settings are
   * layered in this order: template, capture intent, frame rate, stabilization, JPEG keys, every
   * config option through applyConfig, then targets and tag.
   */
  public static CaptureRequest buildCaptureRequest(
      androidx.camera.core.impl.J_2 captureConfig,
      CameraDevice cameraDevice,
      HashMap attachedSurfaceMap,
      boolean fromHighSpeedSession,
      workaround.CaptureIntentOptions captureIntentOptions)
      throws CameraAccessException {
    if (cameraDevice == null) {
      return null;
    }

    // Each deferrable surface must already map to a configured Surface; one missing entry aborts
    // the request before any builder is created.
    List deferrableSurfaces = Collections.unmodifiableList(captureConfig.a);
    ArrayList<Surface> surfaceList = new ArrayList<>();
    for (androidx.camera.core.impl.P_2 deferrableSurface :
        (List<androidx.camera.core.impl.P_2>) deferrableSurfaces) {
      Surface attachedSurface = (Surface) attachedSurfaceMap.get(deferrableSurface);
      if (attachedSurface != null) {
        surfaceList.add(attachedSurface);
      } else {
        throw new IllegalArgumentException("DeferrableSurface not in " + "configuredSurfaceMap");
      }
    }

    if (surfaceList.isEmpty()) {
      return null;
    }

    CaptureRequest.Builder builder;
    final int captureConfigTemplateType = captureConfig.c;
    final androidx.camera.core.impl.CameraCaptureResult cameraCaptureResult = captureConfig.g;
    // A zero-shutter-lag config that carries a TotalCaptureResult becomes a reprocess request
    // built from that result.
    if (captureConfigTemplateType == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG
        && cameraCaptureResult != null
        && cameraCaptureResult.getCaptureResult() instanceof TotalCaptureResult) {
      FrameReceiver.logDebug("Camera2CaptureRequestBuilder", "createReprocessCaptureRequest");
      builder =
          cameraDevice.createReprocessCaptureRequest(
              (TotalCaptureResult) cameraCaptureResult.getCaptureResult());
    } else {
      FrameReceiver.logDebug("Camera2CaptureRequestBuilder", "createCaptureRequest");

      int cameraDeviceTemplateType;
      // Without such a result, zero-shutter-lag falls back to a normal template: preview inside a
      // high-speed session and still capture otherwise. Every other template type is passed
      // through unchanged.
      if (captureConfigTemplateType == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG) {
        if (fromHighSpeedSession) {
          cameraDeviceTemplateType = CameraDevice.TEMPLATE_PREVIEW;
        } else {
          cameraDeviceTemplateType = CameraDevice.TEMPLATE_STILL_CAPTURE;
        }
      } else {
        cameraDeviceTemplateType = captureConfigTemplateType;
      }
      builder = cameraDevice.createCaptureRequest(cameraDeviceTemplateType);
    }

    applyCaptureIntent(builder, captureConfigTemplateType, captureIntentOptions);

    final androidx.camera.core.impl.c targetFrameRateOption = androidx.camera.core.impl.J_2.j;
    Object configuredFpsRange = androidx.camera.core.impl.g_2.f;
    final j0_2 config = captureConfig.b;
    // The frame-rate option is looked up with the default range as fallback; if the lookup throws
    // IllegalArgumentException the default stays.
    try {
      configuredFpsRange = config.a(targetFrameRateOption);
    } catch (IllegalArgumentException e) {
      // Just use default
    }
    final Range fpsRange = (Range) configuredFpsRange;
    Objects.requireNonNull(fpsRange);
    final Object defaultFpsRange = androidx.camera.core.impl.g_2.f;
    // The AE target FPS range is set only when the configured range differs from the default, so
    // an unset range leaves the template's value in place.
    if (!fpsRange.equals(defaultFpsRange)) {
      final CaptureRequest.Key<Range<Integer>> aeTargetFpsRangeOption =
          CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;
      Object configFpsRange = defaultFpsRange;
      try {
        configFpsRange = config.a(androidx.camera.core.impl.J_2.j);
      } catch (IllegalArgumentException e) {
        // Just use the default config
      }
      final Range aeTargetFpsRange = (Range) configFpsRange;
      Objects.requireNonNull(aeTargetFpsRange);
      builder.set(aeTargetFpsRangeOption, aeTargetFpsRange);
    }

    // The capture config reports 1 for stabilization off and 2 for stabilization on.
    int previewStabilizationMode = captureConfig.a();
    int videoStabilizationMode = captureConfig.b();

    // Either mode reporting off forces stabilization off, even when the other is on: preview 2
    // with video 1 gives OFF. Otherwise preview stabilization is preferred over video
    // stabilization. When neither mode is 2, the key keeps its template default.
    if (previewStabilizationMode != 1 && videoStabilizationMode != 1) {
      if (previewStabilizationMode == 2) {
        builder.set(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION);
      } else if (videoStabilizationMode == 2) {
        builder.set(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
      }
    } else {
      builder.set(
          CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
          CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
    }

    final TreeMap configOptions = config.G;
    // Orientation and quality are copied only when their options are present in the config's
    // option map. Quality is narrowed to a byte because JPEG_QUALITY takes a Byte.
    if (configOptions.containsKey(androidx.camera.core.impl.J_2.h)) {
      builder.set(
          CaptureRequest.JPEG_ORIENTATION,
          (Integer) config.a(androidx.camera.core.impl.J_2.h));
    }
    if (configOptions.containsKey(androidx.camera.core.impl.J_2.i)) {
      builder.set(
          CaptureRequest.JPEG_QUALITY,
          ((Integer) config.a(androidx.camera.core.impl.J_2.i)).byteValue());
    }
    // Runs after the explicit settings above, so a config option with the same key overwrites
    // them.
    applyConfig(builder, config);

    for (Surface surface : surfaceList) {
      builder.addTarget(surface);
    }

    builder.setTag(captureConfig.f);

    return builder.build();
  }

  /**
   * Template-only variant of buildCaptureRequest with no surfaces, no reprocess path, and no
   * frame-rate, stabilization or JPEG handling: only the template, capture intent and config
   * options. Returns null without a camera device.
   */
  public static CaptureRequest buildTemplateRequest(
      androidx.camera.core.impl.J_2 captureConfig,
      CameraDevice cameraDevice,
      workaround.CaptureIntentOptions captureIntentOptions)
      throws CameraAccessException {

    if (cameraDevice == null) {
      return null;
    }

    final int captureConfigTemplateType = captureConfig.c;
    FrameReceiver.logDebug(
        "Camera2CaptureRequestBuilder", "template type = " + captureConfigTemplateType);
    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(captureConfigTemplateType);

    applyCaptureIntent(builder, captureConfigTemplateType, captureIntentOptions);

    final j0_2 config = captureConfig.b;

    applyConfig(builder, config);

    return builder.build();
  }

  /**
   * Posts a challenge request for the given purpose and expects 201. A missing install id, or one
   * shorter than eight characters, is replaced by a random UUID. The UUID is saved with apply(),
   * which writes asynchronously, so the first call creates the id and later calls reuse it. Only
   * the "enroll" purpose also sends the device public JWK. The reply must contain challenge_id,
   * nonce and purpose, or getString throws JSONException.
   */
  public static JwtParts requestChallenge(Context context, String purpose)
      throws IOException,
          InvalidAlgorithmParameterException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableEntryException,
          CertificateException,
          JSONException {
    final JSONObject body = new JSONObject();
    final android.content.SharedPreferences preferences =
        context.getApplicationContext().getSharedPreferences(
            "monoeye_licence_identity", Context.MODE_PRIVATE);
    String installId = preferences.getString("install_id", "");
    if (installId == null || installId.length() < 8) {
      installId = java.util.UUID.randomUUID().toString();
      preferences.edit().putString("install_id", installId).apply();
    }
    body.put("install_id", installId);
    body.put("purpose", purpose);
    if ("enroll".equals(purpose)) {
      body.put("device_public_jwk", FrameReceiver.devicePublicJwk());
    }

    final JSONObject response = postJson("/v1/challenge", body, HttpURLConnection.HTTP_CREATED);
    return new JwtParts(
        response.getString("challenge_id"),
        response.getString("nonce"),
        response.getString("purpose"));
  }

  /**
   * String.valueOf turns a null message into the text "null" instead of failing.
   */
  public static void checkArgumentMessage(String message, boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(message));
    }
  }

  public static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Both bounds are inclusive: checkInRange(11, 0, 10, "x") throws "x is out of range of [0, 10]
   * (too high)", while 0 and 10 pass.
   */
  public static void checkInRange(int value, int lower, int upper, String valueName) {
    if (value < lower) {
      throw new IllegalArgumentException(
          valueName + " is out of range of " + "[" + lower + ", " + upper + "] (too low)");
    } else if (value > upper) {
      throw new IllegalArgumentException(
          valueName + " is out of range of " + "[" + lower + ", " + upper + "] (too high)");
    }
  }

  /**
   * The message comes before the reference; a null message becomes "null".
   */
  public static void checkNotNull(String message, Object reference) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(message));
    }
  }

  public static void checkStateMessage(String errorMessage, boolean expression) {
    if (!expression) {
      throw new IllegalStateException(errorMessage);
    }
  }

  /**
   * Requests an "enroll" challenge, which also sends the device public key, then posts the signed
   * proof to the enroll endpoint, which must answer 202. support_id is required in the reply;
   * device_id defaults to empty.
   */
  public static EnrollResult enroll(Context context)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          SignatureException,
          UnrecoverableEntryException,
          CertificateException,
          JSONException {
    final JwtParts challenge = requestChallenge(context, "enroll");
    final JSONObject body = new JSONObject();
    body.put("challenge_id", challenge.header);
    body.put("proof", FrameReceiver.sign(buildProofMessage(challenge)));

    final JSONObject response = postJson("/v1/enroll", body, HttpURLConnection.HTTP_ACCEPTED);
    response.optString("status", "pending");
    final String deviceId = response.optString("device_id", "");
    final String supportId = response.getString("support_id");
    return new EnrollResult(deviceId, 0, supportId);
  }

  /**
   * Wraps a callback-style script in a future. The completer gets a fresh cancellation future and
   * a back-reference to the returned SafeFuture, and its tag starts as the script's class. attach
   * receives the completer: a non-null return value replaces the tag, and an exception it throws
   * fails the returned future instead of propagating.
   */
  public static scripting.SafeFuture evaluate(scripting.Resolver script) {
    final scripting.Completer context = new scripting.Completer();
    context.cancellationFuture = new scripting.ResolvableFuture();
    final scripting.SafeFuture runtime = new scripting.SafeFuture(context);
    context.future = runtime;
    context.tag = script.getClass();
    try {
      final Object returnValue = script.attach(context);
      if (returnValue != null) context.tag = returnValue;
    } catch (Exception e) {
      runtime.delegate.setException(e);
    }
    return runtime;
  }

  /**
   * Reads two bytes as a little-endian signed short: they are copied, swapped, then read by
   * ByteBuffer, which is big-endian by default. So {0x34, 0x12} gives 4660 and {0xFE, 0xFF} gives
   * -2. Unlike the readers above, a short buffer throws from System.arraycopy instead of returning
   * 0.
   */
  public static int readShortAt(int offset, byte[] data) {
    final byte[] shortBuffer = new byte[2];
    System.arraycopy(data, offset, shortBuffer, 0, 2);

    // swap the two bytes
    for (int i = 0; i < 2 - 1; i += 2) {
      // With a two-byte buffer the loop runs exactly once, at i = 0.
      final byte temp = shortBuffer[i];
      shortBuffer[i] = shortBuffer[i + 1];
      shortBuffer[i + 1] = temp;
    }
    return (ByteBuffer.wrap(shortBuffer, 0, 2)).getShort();
  }

  /**
   * Little-endian: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. The last byte fills the sign bit, so
   * a value of 0x80 or more there gives a negative int. Returns 0 when fewer than four bytes
   * remain.
   */
  public static int readInt32LE(int offset, byte[] data) {
    if (data.length >= offset + 4)
      return (((data[offset + 3] & 0xff) << 24)
          | ((data[offset + 2] & 0xff) << 16)
          | ((data[offset + 1] & 0xff) << 8)
          | ((data[offset] & 0xff)));
    return 0;
  }

  /**
   * Two 16-bit words, each high byte first, the low word first: {0x56, 0x78, 0x12, 0x34} gives
   * 0x12345678.
   */
  public static int readInt32LowWordFirst(int offset, byte[] data) {
    if (data.length >= offset + 4)
      return (((data[offset + 2] & 0xff) << 24)
          | ((data[offset + 3] & 0xff) << 16)
          | ((data[offset + 0] & 0xff) << 8)
          | ((data[offset + 1] & 0xff)));
    return 0;
  }

  public static long readInt64LE(byte[] data) {
    // Reads bytes 44 to 51 as a little-endian long; the position is fixed, not a parameter, and
    // any array shorter than 52 bytes yields 0.
    if (data.length >= 52)
      return (((long) (data[51] & 0xff) << 56)
          | ((long) (data[50] & 0xff) << 48)
          | ((long) (data[49] & 0xff) << 40)
          | ((long) (data[48] & 0xff) << 32)
          | ((long) (data[47] & 0xff) << 24)
          | ((long) (data[46] & 0xff) << 16)
          | ((long) (data[45] & 0xff) << 8)
          | ((long) (data[44] & 0xff)));
    return 0;
  }

  /**
   * Accepts "HTTP/1.0 " and "HTTP/1.1 " lines, and "ICY " lines treated as HTTP/1.0, then takes
   * exactly three characters as the code. The code must be followed by nothing or by a space and
   * the reason. "HTTP/1.1 404 Not Found" gives 404 and "Not Found", and "ICY 200" gives 200 with
   * an empty reason. Every other shape throws ProtocolException.
   */
  public static http.HttpStatusLine parseStatusLine(String statusLine)
      throws ProtocolException {
    int codeStart;
    net.HttpVersion protocol;
    String reason;

    if (text.StringChecks.startsWith(statusLine, "HTTP/1.", false)) {
      // H T T P / 1 . 1   2 0 0   T e m p o r a r y   R e d i r e c t
      // 0 1 2 3 4 5 6 7 8 9 10 11 12
      if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
        throw new ProtocolException("Unexpected status line: ".concat(statusLine));
      }
      // The minor version is the digit at index 7; anything but 0 or 1, such as "HTTP/1.2 200", is
      // rejected.
      final int httpMinorVersion = statusLine.charAt(7) - '0';
      codeStart = 9;
      switch (httpMinorVersion) {
        case 0:
          protocol = net.HttpVersion.HTTP_1_0;
          break;
        case 1:
          protocol = net.HttpVersion.HTTP_1_1;
          break;
        default:
          throw new ProtocolException("Unexpected status line: ".concat(statusLine));
      }
    } else if (text.StringChecks.startsWith(statusLine, "ICY ", false)) {
      protocol = net.HttpVersion.HTTP_1_0;
      codeStart = 4;
    } else {
      throw new ProtocolException("Unexpected status line: ".concat(statusLine));
    }

    if (statusLine.length() < codeStart + 3) {
      throw new ProtocolException("Unexpected status line: ".concat(statusLine));
    }
    int code;
    try {
      final String codeString = statusLine.substring(codeStart, codeStart + 3);
      code = Integer.parseInt(codeString);
    } catch (final NumberFormatException e) {
      throw new ProtocolException("Unexpected status line: ".concat(statusLine));
    }

    if (statusLine.length() > codeStart + 3) {
      if (statusLine.charAt(codeStart + 3) != ' ') {
        throw new ProtocolException("Unexpected status line: ".concat(statusLine));
      }
      reason = statusLine.substring(codeStart + 4);
    } else {
      reason = "";
    }

    return new http.HttpStatusLine(protocol, code, reason);
  }

  /**
   * Sends body as UTF-8 JSON to the endpoint path and returns the parsed reply. The length is
   * fixed before the output stream opens, so the body is streamed without buffering. Redirect
   * statuses are refused, not followed, and any other status except expectedStatus is logged with
   * its body and thrown as IllegalStateException. The connection is disconnected in every case;
   * timeouts are 15 s to connect and 20 s per read.
   */
  public static JSONObject postJson(
      String path, JSONObject body, int expectedStatus)
      throws IOException, JSONException {
    final URL url = new URL(BASE_URL + path);
    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(20_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "AppVendor");
      final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }

      final int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_MOVED_PERM
          || status == HttpURLConnection.HTTP_MOVED_TEMP
          || status == HttpURLConnection.HTTP_SEE_OTHER
          || status == 307
          || status == 308) {
        throw new IllegalStateException("unexpected redirect");
      }
      final String responseBody =
          readStream(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status != expectedStatus) {
        Log.w("LicenceApi", path + " HTTP " + status + " " + responseBody);
        throw new IllegalStateException("HTTP " + status);
      }
      return new JSONObject(responseBody);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Joins a fixed prefix and the three challenge fields with colons, encoded as US-ASCII, so any
   * non-ASCII character becomes '?'. Status, enroll and renew all sign exactly these bytes.
   */
  public static byte[] buildProofMessage(JwtParts challenge) {
    return ("appvendor:" + challenge.signature + ":" + challenge.header + ":" + challenge.payload)
        .getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * Reads the whole stream as UTF-8 lines joined by '\n'. Terminators, including \r\n, are
   * normalized and a trailing newline is dropped, so "a\r\nb\n" gives "a\nb". A null stream yields
   * an empty string, and the reader is closed afterwards.
   */
  public static String readStream(InputStream input) throws IOException {
    if (input == null) {
      return "";
    }

    final BufferedReader reader =
        new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
    try {
      final StringBuilder value = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        if (value.length() > 0) {
          value.append('\n');
        }
        value.append(line);
      }
      return value.toString();
    } finally {
      reader.close();
    }
  }

  /**
   * Same challenge-and-proof flow with the "renew" purpose, expecting 200. The reply must contain
   * a lease, which is returned first, followed by two fields of the challenge.
   */
  public static JwtParts renewLicence(Context context)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          SignatureException,
          UnrecoverableEntryException,
          CertificateException,
          JSONException {
    final JwtParts challenge = requestChallenge(context, "renew");
    final JSONObject body = new JSONObject();
    body.put("challenge_id", challenge.header);
    body.put("proof", FrameReceiver.sign(buildProofMessage(challenge)));

    final JSONObject response = postJson("/v1/renew", body, HttpURLConnection.HTTP_OK);
    return new JwtParts(
        response.getString("lease"), challenge.header, challenge.payload);
  }

  /**
   * Abstract hooks for subclasses; none of the static methods here calls them.
   */
  public abstract Method resolveMethod(Class struct, Field field);

  public abstract Constructor resolveConstructor(Class struct);

  public abstract String[] resolveNames(Class struct);

  public abstract boolean supportsFeature(Class feature);
}
