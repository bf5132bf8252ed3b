/*
 * Serves as one adapter for many unrelated callback interfaces: each instance gets a kind code and
 * an untyped target from its constructor, and each method casts target to the type its role needs.
 * Its roles include turning captured JPEG or YUV frames into ProcessedImage values, answering
 * channel calls for network checks and localized strings, and counting down latches. Other roles
 * finish recordings, submit encoder input buffers, log profile-install results and set futures. It
 * also registers a window-layout listener through reflection, decodes bitmaps and finds where JPEG
 * data ends. Nothing is shared between instances; kind and target are the whole state.
 */
package app.image;

import platform.EditTextHandler;
import platform.MessageChannel;

import streams.StreamReader;

import core.FetchTask;

import imaging.ExifReader;

import futures.ChainedFuture;
import futures.Futures;
import futures.Notifier;

import common.ImageEncoder;
import common.Logger;
import common.Preconditions;

import sync.PermitCounter;

import callbacks.ImageCallback;

import tasks.ActionListener;
import tasks.CloseListener;
import tasks.Listener;
import tasks.PendingTask;

import layout.ListenerRegistration;
import layout.ProxyHandler;

import rendering.RendererHolder;
import rendering.Releasable;

import video.RecordingSession;

import actions.ActionHandler;

import requests.ImageRequest;

import processing.ProcessedImage;

import encoding.EncodeException;

import quirks.QuirkRegistry;

import streaming.Observer;

import channels.MethodResult;

import engine.Messenger;

import windowinfo.LayoutCallback;

import decoding.DecodeOptions;
import decoding.HeaderListener;

import consumers.ValueConsumer;

import types.Sink;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.widget.EditText;

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk;
import androidx.profileinstaller.ProfileInstallReceiver;

import codec.InputBuffer;
import codec.InstanceManager;
import codec.Reply;

import localization.StringLookup;

import messaging.BinaryMessenger;
import messaging.Closeable;
import messaging.KeyEventCodec;
import messaging.MessageCodec;

import concurrent.ImageListener;
import concurrent.Result;

import io.flutter.embedding.engine.renderer.l_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.json.JSONException;
import org.json.JSONObject;

import camera.CameraXError;
import camera.ImageHandle;

/**
 * An instance only works for the methods that match the object its constructor stored in target;
 * calling another role's method fails with a ClassCastException at the cast.
 */
public class MultiHandler implements ImageListener,
        PermitCounter,
        ImageCallback,
        Closeable,
        Listener,
        CloseListener,
        ActionListener,
        Observer,
        Releasable,
        Notifier {
    /**
     * Chooses the branch in onMethodCall, onResult and onFailure; the constructors below fix
     * values such as 1, 3, 12, 13, 27 and 29.
     */
    public final int kind;
    /**
     * Public and mutable; each role reads it as a different type (latch, MethodResult,
     * ClassLoader, ActionHandler, quirk and so on).
     */
    public Object target;

    /**
     * The caller must pass a target whose type matches the methods it will call for this kind.
     */
    public MultiHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The output covers only the crop rectangle, so size and crop are rebuilt from it and the
     * matrix is shifted to the crop's origin. Example: crop (100,50)-(740,530) gives size 640x480,
     * crop rect (0,0,640,480) and a matrix post-translated by (-100,-50). Encoding failures are
     * wrapped as error code 1 and Exif parsing failures as code 0.
     */
    public static ProcessedImage encodeYuvToJpeg(ImageRequest request) throws CameraXError {
        ProcessedImage inputImage = request.processed;
        ImageHandle imageProxy = (ImageHandle) inputImage.image;
        Rect rect = inputImage.cropRect;
        byte[] jpegBytes;
        try {
            jpegBytes = ImageEncoder.encodeJpeg(imageProxy, rect, request.quality, inputImage.rotation);
        } catch (EncodeException e) {
            throw new CameraXError(1, "Failed to encode the image to JPEG.", e);
        }
        ExifReader exif;
        // Exif is read back from the freshly encoded bytes, so the metadata matches the JPEG that
        // is returned.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(jpegBytes);
            exif = new ExifReader(new StreamReader(bais));
        } catch (IOException e) {
            throw new CameraXError(0, "Failed to extract Exif from YUV-generated JPEG", e);
        }
        Size outputSize = new Size(rect.width(), rect.height());
        Rect outputCropRect = new Rect(0, 0, rect.width(), rect.height());
        int rotationDegrees = inputImage.rotation;
        // Shift the transform so that it is relative to the cropped output.
        Matrix matrix = new Matrix(inputImage.matrix);
        matrix.postTranslate(-rect.left, -rect.top);
        return new ProcessedImage(jpegBytes, exif, ImageFormat.JPEG, outputSize, outputCropRect, rotationDegrees, matrix, inputImage.metadata);
    }

    /**
     * Kind 11 answers "check" with a description of the active network's capabilities. Every other
     * kind answers "Localization.getStringResource" and reports notImplemented for any other
     * method.
     */
    @Override
    public void onMethodCall(Reply call, MethodResult result) {
        switch (this.kind) {
            case 11: {
                if ("check".equals(call.method)) {
                    ActionHandler networkHandler = (ActionHandler) target;
                    // The chain is target as ActionHandler, whose own target is the
                    // ConnectivityManager.
                    ConnectivityManager connectivityManager = (ConnectivityManager) networkHandler.target;
                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    String description = ActionHandler.describeNetwork(capabilities);
                    result.success(description);
                } else {
                    result.notImplemented();
                }
                break;
            }
            default:
                // The lookup sits in the payload of the Reply held as target; when it is null the
                // method returns without replying at all.
                StringLookup stringLookup = (StringLookup) ((Reply) target).payload;
                if (stringLookup == null) {
                    return;
                }
                if (!call.method.equals("Localization.getStringResource")) {
                    result.notImplemented();
                    break;
                }
                // The payload must be a JSONObject with "key"; "locale" is optional and stays null
                // when absent. A missing key raises JSONException, which is reported as an "error"
                // result.
                JSONObject args = (JSONObject) call.payload;
                try {
                    String key = args.getString("key");
                    String locale = null;
                    if (args.has("locale")) {
                        locale = args.getString("locale");
                    }
                    String translation = stringLookup.lookup(key, locale);
                    result.success(translation);
                } catch (JSONException e) {
                    result.error("error", e.getMessage(), null);
                }
                break;
        }
    }

    /**
     * JPEG and JPEG_R frames are copied and YUV_420_888 frames are encoded; any other format
     * throws IllegalArgumentException. The image is closed once on every path, including when a
     * step throws.
     */
    public Object processImage(Object obj) throws Exception {
        ImageRequest request = (ImageRequest) obj;
        ProcessedImage inputImage = request.processed;
        int startingFormat = inputImage.format;
        ImageHandle imageProxy = (ImageHandle) inputImage.image;
        ProcessedImage result;
        try {
            switch (startingFormat) {
                case ImageFormat.JPEG:
                case ImageFormat.JPEG_R:
                    result = copyJpeg(request, startingFormat);
                    break;
                case ImageFormat.YUV_420_888:
                    result = encodeYuvToJpeg(request);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected format: " + startingFormat);
            }
        } catch (Throwable e) {
            // The image is released on failure as well.
            imageProxy.close();
            throw e;
        }
        // Both paths hold the pixels in a byte array by now, so closing the image does not affect
        // the result.
        imageProxy.close();
        return result;
    }

    /**
     * Kind 13 releases its latch and kind 22 finishes the recording with its pending reason. Any
     * other kind treats obj as an InputBuffer and submits it.
     */
    @Override
    public void onResult(Object obj) {
        switch (kind) {
            case 13: {
                ((CountDownLatch) target).countDown();
                break;
            }
            case 22: {
                Logger.log("Recorder", "Encodings end successfully.");
                RecordingSession recordingSession = (RecordingSession) target;
                recordingSession.finish(recordingSession.pendingReason);
                break;
            }
            default:{
                InputBuffer inputBuffer = (InputBuffer) obj;
                InstanceManager instanceManager = (InstanceManager) target;
                // The buffer is attached first, and the canceled flag is checked after attaching;
                // a canceled buffer throws IllegalStateException and is never marked submitted.
                inputBuffer.attach(instanceManager.recorder.getInputBuffer());
                if (inputBuffer.canceled.get()) {
                    throw new IllegalStateException("The buffer is submitted or canceled.");
                }
                inputBuffer.submitted = true;
                inputBuffer.submit();
                // The buffer's data future is continued by an ActionHandler of kind 25 that points
                // back at this object, running on the instance manager's executor.
                Futures.transform(Futures.wrap(inputBuffer.data), new ActionHandler(25, this), instanceManager.executor);
                break;
            }
        }
    }

    /**
     * Kind 22 requires an active recording, which is checked before it is read. Every other kind
     * reports the failure to the instance manager with code 0.
     */
    @Override
    public void onFailure(Throwable failure) {
        switch (kind) {
            case 22: {
                RecordingSession recordingSession = (RecordingSession) target;
                Preconditions.checkState("In-progress recording shouldn't be null", recordingSession.activeRecording != null);
                // A recording that was already stopped ends here without another finish call.
                if (!recordingSession.activeRecording.stopped) {
                    Logger.log("Recorder", "Encodings end with error: " + failure);
                    // Finishes with 8 when no error has been recorded and with 6 when one has.
                    recordingSession.finish((recordingSession.error == null) ? 8 : 6);
                    break;
                }
                break;
            }
            default: {
                InstanceManager instanceManager = (InstanceManager) target;
                instanceManager.fail(0, "Unable to acquire InputBuffer.", failure);
                break;
            }
        }
    }

    @Override
    public void onError(Object details, String message) {
        ((MethodResult) target).error("sqlite_error", message, details);
    }

    @Override
    public void onComplete() {
        ((CountDownLatch) target).countDown();
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        ((ValueConsumer) target).accept(value);
        return Unit.INSTANCE;
    }

    @Override
    public void release() {
        ((RendererHolder) target).renderer = null;
    }

    @Override
    public void onSuccess(Object result) {
        ((MethodResult) target).success(result);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onException(Exception exc) {
        ((CountDownLatch) target).countDown();
    }

    @Override
    public void logDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Maps the code to a readable name for the log, then always forwards the code to the receiver.
     * Codes without a case, such as 9, are logged with an empty name.
     */
    @Override
    public void onResultCode(int code, Object data) {
        String result_name = "";
        switch (code) {
            case 1:
                result_name = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                result_name = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                result_name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                result_name = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                result_name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                result_name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                result_name = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                result_name = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                result_name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                result_name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // For codes 6, 7 and 8, data is cast to Throwable and logged as an error, so data must be
        // a Throwable or null for them.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", result_name, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", result_name);
        }
        ((ProfileInstallReceiver) target).setResultCode(code);
    }

    @Override
    public void setRenderer(l_2 renderer) {
        ((RendererHolder) target).renderer = renderer;
    }

    /**
     * The checkState makes a second call on the same future fail instead of replacing the stored
     * result. The returned string only labels the chain.
     */
    @Override
    public Object setResult(Result result) {
        ChainedFuture future = (ChainedFuture) target;
        Preconditions.checkState("The result can only set once!", future.result == null);
        future.result = result;
        return "FutureChain[" + future + "]";
    }

    public void notifyCursorChanged() {
        ((PendingTask) ((ActionHandler) target).target).complete(null);
    }

    /**
     * A dynamic proxy implements java.util.function.Consumer as loaded by the target ClassLoader,
     * so the reflective add method accepts it as its listener type. The returned registration
     * keeps the remove method, the receiver and the proxy for later removal. Any throwable,
     * including checked reflection exceptions, is rethrown unchanged.
     */
    public ListenerRegistration registerWindowLayoutListener(Object embeddingCompat, Sink producer, Activity activity, LayoutCallback callback) {
        try {
            final ProxyHandler invocationHandler = new ProxyHandler(producer, callback);

            final ClassLoader loader = (ClassLoader) target;
            final Object consumer = Proxy.newProxyInstance(loader, new Class[]{getConsumerClass()}, invocationHandler);
            // Both methods are looked up by exact parameter types; a missing method raises
            // NoSuchMethodException, which is rethrown.
            final Method addListenerMethod = embeddingCompat.getClass().getMethod("addWindowLayoutInfoListener", Activity.class, getConsumerClass());
            addListenerMethod.invoke(embeddingCompat, activity, consumer);
            final Method removeListenerMethod = embeddingCompat.getClass().getMethod("removeWindowLayoutInfoListener", getConsumerClass());
            return new ListenerRegistration(removeListenerMethod, embeddingCompat, consumer);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes the whole buffer with a HeaderListener bound to this object. On IOException it logs
     * and returns null; other exceptions propagate.
     */
    public Bitmap decodeBitmap(ByteBuffer buffer, DecodeOptions options) {
        ImageDecoder.Source source = ImageDecoder.createSource(buffer);
        Bitmap bitmap = null;
        try {
            bitmap = ImageDecoder.decodeBitmap(source, new HeaderListener(this));
        } catch (IOException e) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
        }
        return bitmap;
    }

    /**
     * Returns how many leading bytes form the JPEG. The segment scan runs only when target is
     * non-null and the device is a listed Samsung model, the quirk check reports true, or the
     * image exceeds 10,000,000 bytes. Otherwise, and whenever no end marker is found, it returns
     * the full length.
     */
    public int findJpegEnd(byte[] image){
        if (target != null && ("Samsung".equalsIgnoreCase(Build.BRAND) && LargeJpegImageQuirk.a.contains(Build.MODEL.toUpperCase(Locale.US)) ||  LargeJpegImageQuirk.e() || image.length > 10000000))
        {
            int jpegEnd = -1;
            // Starts at index 2, just after the start-of-image marker; arrays shorter than 4 bytes
            // skip the loop and return their length.
            for (int i = 2; i + 4 <= image.length; ) {
                if (image[i] != (byte) 0xFF) {
                    break;
                }
                // Interpret the two bytes after the marker as an unsigned integer value, i.e. [0x00, 0xFFFF]
                int value = (image[i + 2] & 0xFF) << 8 | (image[i + 3] & 0xFF);
                // Start of scan: search the scan data for the end-of-image marker.
                if (image[i + 1] == (byte) 0xDA) {
                    for (int j = i + 2; j + 2 <= image.length; j++) {
                        if (image[j] == (byte) 0xFF && image[j + 1] == (byte) 0xD9) {
                            // The result points just past the end marker. Example: header FF D8,
                            // then FF E0 00 10 at index 2 gives value 16 and next i = 20; an FF DA
                            // there starts the search, and FF D9 at 5000 returns 5002.
                            jpegEnd = j + 2;
                            break;
                        }
                    }
                    break;
                }
                // Jump to the next marker segment by offsetting current index by the value we just read.
                i += value + 2;
            }
            if (jpegEnd != -1) {
                return jpegEnd;
            }
            return image.length;
        }
        return image.length;
    }

    /**
     * A null code means success(true) and a denial means success(false). A pending request is
     * reported with its own code, and any other code becomes a generic error.
     */
    public void reportPermissionError(String errorCode) {
        MethodResult callback = (MethodResult) target;
        if (errorCode == null) {
            // No errors occurred, so go on.
            callback.success(true);
            return;
        }
        switch (errorCode) {
            case "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED": {
                callback.success(false);
                break;
            }
            case "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING": {
                callback.error(
                        "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                        "Another request is ongoing and multiple requests cannot be handled at once.",
                        null
                );
                break;
            }
            default:
                callback.error(
                        "MOBILE_SCANNER_GENERIC_ERROR",
                        "An unknown error occurred.",
                        null
                );
        }
    }

    /**
     * When the JPEG metadata quirk is present, junk before the real image is cut off; otherwise
     * the plane is copied as is. The exif must be present, or requireNonNull throws. Size, crop,
     * rotation, matrix and metadata are passed through unchanged.
     */
    public ProcessedImage copyJpeg(ImageRequest imageRequest, int format) {
        ProcessedImage inputImage = imageRequest.processed;
        ActionHandler actionHandler = (ActionHandler) target;
        ImageHandle imageFrame = (ImageHandle) inputImage.image;
        IncorrectJpegMetadataQuirk jpegQuirk = (IncorrectJpegMetadataQuirk) actionHandler.target;
        byte[] data;
        if (jpegQuirk != null) {
            ByteBuffer buffer = imageFrame.getPlanes()[0].getBuffer();
            data = new byte[buffer.capacity()];
            ((Buffer) buffer).rewind();
            buffer.get(data);

            int jpegStart = 0;
            int i = 2;
            while (true) {
                // A walk past the end (i + 4 > length) or a segment not starting with 0xFF takes
                // the else branch, the same as broken markers.
                if (i + 4 <= data.length && data[i] == (byte) 0xFF) {
                    // Start of scan reached: the marker segments are intact, keep the image from its start.
                    if (data[i + 1] == (byte) 0xDA) {
                        break;
                    }
                    // Interpret the next two bytes at i as an unsigned integer value, i.e. [0x00, 0xFFFF]
                    int value = (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
                    // Jump to the next marker segment by offsetting current index by the value we just read.
                    i += value + 2;
                } else {
                    // The marker segments are broken: look for a later start-of-image marker.
                    jpegStart = -1;
                    // Example: data FF D8 00 00 ... fails at index 2, and an FF D8 found at index
                    // 40 makes the copy data[40..end]. With no later marker, jpegStart stays -1
                    // and the data is kept whole.
                    for (int dataStart = 2; dataStart + 1 < data.length; dataStart++) {
                        if (data[dataStart] == (byte) 0xFF && data[dataStart + 1] == (byte) 0xD8) {
                            jpegStart = dataStart;
                            break;
                        }
                    }
                    break;
                }
            }
            if (jpegStart != -1) {
                // buffer.get(data) reads capacity bytes, which only succeeds when limit equals
                // capacity, so this end equals data.length.
                int jpegEnd = buffer.limit();
                data = Arrays.copyOfRange(data, jpegStart, jpegEnd);
            }
        }
        else {
            ByteBuffer buffer = imageFrame.getPlanes()[0].getBuffer();
            data = new byte[buffer.capacity()];
            ((Buffer) buffer).rewind();
            buffer.get(data);
        }
        ExifReader copiedExif = Objects.requireNonNull(inputImage.exif);
        Size outputSize = inputImage.size;
        Rect cropRect = inputImage.cropRect;
        int rotation = inputImage.rotation;
        Matrix matrix = inputImage.matrix;
        return new ProcessedImage(data, copiedExif, format, outputSize, cropRect, rotation, matrix, inputImage.metadata);
    }

    public Class getConsumerClass() throws ClassNotFoundException {
        // Loaded through the target ClassLoader so the class matches the one the reflective
        // receiver uses; target must be a ClassLoader.
        return ((ClassLoader) target).loadClass("java.util.function.Consumer");
    }

    /**
     * Leaves target null; the flag only gives this constructor its own signature. With a null
     * target, findJpegEnd returns the full length without scanning.
     */
    public MultiHandler(int kind, boolean _dummy) {
        this.kind = kind;
    }

    /**
     * Uses kind 29 and registers an ActionHandler of kind 28, which points back at this object, on
     * the "flutter/mousecursor" channel; target stays null.
     */
    public MultiHandler(Messenger binaryMessenger) {
        this.kind = 29;
        ActionHandler handler = new ActionHandler(28, this);
        MessageChannel channel = new MessageChannel(
                binaryMessenger,
                "flutter/mousecursor",
                MessageCodec.instance,
            null,
            false
        );
        channel.setMessageHandler(handler);
    }

    /**
     * Kind 12 gets a new ActionHandler and kind 13 a one-count latch. Any other kind gets the
     * registered large-JPEG quirk, which may be null and then turns off findJpegEnd's scan.
     */
    public MultiHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 12: {
                target = new ActionHandler();
                break;
            }
            case 13: {
                target = new CountDownLatch(1);
                break;
            }
            default: {
                target = QuirkRegistry.instance.get(LargeJpegImageQuirk.class);
                break;
            }
        }
    }

    /**
     * Kind 27 holds a FetchTask bound to the "flutter/keyevent" channel with the key-event codec.
     */
    public MultiHandler(BinaryMessenger binaryMessenger) {
        this.kind = 27;
        target = new FetchTask(
                binaryMessenger,
                "flutter/keyevent",
                KeyEventCodec.instance,
                28,
                false
        );
    }

    /**
     * Kind 3 holds a new ActionHandler built from src.
     */
    public MultiHandler(ActionHandler src) {
        this.kind = 3;
        target = new ActionHandler(src);
    }

    /**
     * Kind 1 holds an EditTextHandler wrapping the given field.
     */
    public MultiHandler(EditText editText) {
        this.kind = 1;
        target = new EditTextHandler(editText);
    }

    // Passes on checked reflection exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked at run time, so the original throwable is thrown
        // as is. The RuntimeException return type lets callers write "throw sneakyThrow(...)" so
        // the compiler sees that branch end.
        throw (T) thrown;
    }
}
