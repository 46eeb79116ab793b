/*
 * Wraps one delegate object and sends each interface call to it; what the delegate must be depends
 * on the kind and on which constructor built the holder. The one-argument constructor fills the
 * delegate from the shared quirk registry, the QuirkLookup constructor fills it from the given
 * lookup, and the two-argument constructor takes any object. Stream-source methods cast the
 * delegate to StreamSource and rewrap returned images as SettableImageProxy. newInstance reads it
 * as a Class or a Constructor, and attach reads it as a CompleterFuture or a CombinedFuture.
 * Calling a method whose cast does not match the stored delegate throws at the cast.
 */
package camera.compat;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.os.Build;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.internal.compat.quirk.AeFpsRangeLegacyQuirk;
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk;
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk;
import androidx.camera.core.impl.E0_2;
import androidx.camera.core.impl.L_2;
import androidx.camera.core.impl.X_2;
import androidx.camera.core.impl.Y_2;
import androidx.camera.core.impl.p0_2;

import app.async.CompleterFuture;
import app.async.CombinedFuture;
import app.async.Futures;
import scripting.Completer;
import app.future.CancelableFuture;
import imaging.StreamSource;
import app.licence.LicenceApi;
import app.licence.QuirkLookup;
import tasks.ImageAvailableRelay;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executor;

import construct.ObjectAllocator;

import proxy.ImageProxy;
import proxy.SettableImageProxy;

// Shared holder whose behaviour is selected by kind.
public class TypedHolder implements
        construct.InstanceFactory,
        StreamSource,
        app.async.ResultCallback,
        Y_2,
        support.Contract,
        scripting.Resolver,
        app.async.FutureFunction
{
    /**
     * Fixed at construction; picks the branch taken in the constructors, newInstance and attach.
     */
    public final int kind;
    /**
     * Public and mutable; the stored object must match the type that each called method casts it
     * to.
     */
    public Object delegate;

    public TypedHolder(int kind){
        this.kind = kind;
        // Only kinds 4 and 8 are singled out; every other kind, including the kinds that
        // newInstance and attach test, gets the SmallDisplaySizeQuirk lookup.
        switch (kind){
            case 4:
                delegate = camera2quirks.QuirkRegistry.INSTANCE.get(ExtraSupportedSurfaceCombinationsQuirk.class);
                break;
            // Kind 8 leaves the delegate null unless a caller assigns the public field later.
            case 8:
                break;
            default:
                delegate = camera2quirks.QuirkRegistry.INSTANCE.get(SmallDisplaySizeQuirk.class);
                break;
        }
    }
    /**
     * Stores the delegate as given, with no check that its type fits the kind; fromCharacteristics
     * builds kind 1 this way.
     */
    public TypedHolder(int kind, Object delegate){
        this.kind = kind;
        this.delegate = delegate;
    }
    /**
     * Quirks come from the given QuirkLookup here, not from the shared registry.
     */
    public TypedHolder(QuirkLookup quirks, int kind) {
        this.kind = kind;
        switch (kind){
            case 5:
                delegate = quirks.get(CaptureSessionOnClosedNotCalledQuirk.class);
                break;
            default:
                AeFpsRangeLegacyQuirk aeFpsQuirk = quirks.get(AeFpsRangeLegacyQuirk.class);
                // An absent legacy fps quirk gives a null delegate instead of throwing; otherwise
                // the quirk's a field is stored.
                if (aeFpsQuirk == null){
                    delegate = null;
                }
                else {
                    delegate = aeFpsQuirk.a;
                }
                break;
        }
    }

    @Override
    public void A() {
        ((StreamSource)this.delegate).A();
    }

    @Override
    public void B(final X_2 imageListener, Executor executor){
        // The stream source calls back through an ImageAvailableRelay of kind 9 bound to this holder,
        // not the caller's listener directly.
        ImageAvailableRelay listener = new ImageAvailableRelay(this, 9, imageListener);
        ((StreamSource)this.delegate).B(listener, executor);
    }

    /**
     * The delegate task runs only on success; onFailure ignores errors.
     */
    @Override
    public void onSuccess(Object o) {
        // A non-null result of another type throws ClassCastException here, before the task runs.
        Void unused = (Void)o;
        ((tasks.Task)delegate).run();
    }

    @Override
    public void close() {
        ((StreamSource)this.delegate).close();
    }

    /**
     * Runs the delegate transform synchronously and wraps its output in an already completed
     * future, so an exception from invoke reaches the caller of apply and not the future.
     */
    @Override
    public CancelableFuture apply(Object o) {
        return
                Futures.immediateResult(((functions.ValueTransform)delegate).invoke(o));
    }

    @Override
    public int g() {
        return ((StreamSource)delegate).g();
    }
    @Override
    public int h() {
        return ((StreamSource)delegate).h();
    }
    /**
     * Each image from the source is rewrapped, so callers never get the source's own proxy object.
     */
    @Override
    public ImageProxy l() {
        return toSettableImage(((StreamSource)delegate).l());
    }

    /**
     * Null in gives null out, so l() and u() return null when the source has no image.
     */
    public static SettableImageProxy toSettableImage(ImageProxy imageProxy) {
        if (imageProxy == null) {
            return null;
        }
        // Crop size is the source image's full width and height, and only the timestamp is carried
        // over from its image info; the other metadata arguments are fixed.
        return new SettableImageProxy(imageProxy, new Size(imageProxy.getWidth(), imageProxy.getHeight()),
                new image.ImageInfoHolder(new info.ImageMetadata(null, E0_2.b, imageProxy.getImageInfo().getTimestamp())));
    }

    /**
     * Returns a kind-1 holder around the device's dynamic range profiles on API 33 and above when
     * the key is reported; below API 33, or when the key is absent, it returns the shared
     * RangeDefaults.FALLBACK.
     */
    public static TypedHolder fromCharacteristics(CharacteristicsCompat characteristics) {
        int sdk = Build.VERSION.SDK_INT;
        TypedHolder holder = null;
        if (sdk >= 33) {
            DynamicRangeProfiles profiles = (DynamicRangeProfiles) characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (profiles != null) {
                // This check cannot fail here because sdk >= 33 was tested above; it restates the
                // wrapper's API requirement.
                LicenceApi.checkStateMessage("DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        sdk >= 33);
                holder = new TypedHolder(1, new ranges.ProfilesWrapper(profiles));
            }
        }
        return holder == null ? ranges.RangeDefaults.FALLBACK : holder;
    }

    @Override
    public int m() {
        return ((StreamSource)delegate).m();
    }
    @Override
    public Surface o() {
        return ((StreamSource)delegate).o();
    }
    @Override
    public int q() {
        return ((StreamSource)delegate).q();
    }

    /**
     * Returns the delegate itself, cast to L_2, rather than forwarding a call.
     */
    @Override
    public L_2 s() {
        return
                (L_2)delegate;
    }

    /**
     * Kind 6 holds a Class and allocates it through ObjectAllocator; every other kind holds a
     * no-argument Constructor and invokes it. Each failure is rethrown as a RuntimeException that
     * names the type or constructor.
     */
    @Override
    public Object newInstance() {
        switch (kind){
            case 6: {
                Class<?> type = (Class<?>) delegate;
                try {
                    return ObjectAllocator.INSTANCE.allocate(type);
                } catch (Exception e) {
                    throw new RuntimeException(
                            "Unable to create instance of " + type + "."
                                    + " Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                            e
                    );
                }
            }
            default:{
                Constructor<?> constructor = (Constructor<?>) delegate;
                try {
                    return constructor.newInstance();
                }
                catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + reflection.ReflectionUtils.describeConstructor(constructor) + "' with no args", e);
                } catch (InvocationTargetException e) {
                    // The constructor's own exception, not the reflective wrapper, becomes the
                    // cause.
                    throw new RuntimeException(
                            "Failed to invoke constructor '"
                                    + reflection.ReflectionUtils.describeConstructor(constructor)
                                    + "' with no args", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                            e
                    );
                }
            }
        }
    }

    @Override
    public ImageProxy u() {
        return toSettableImage(((StreamSource)delegate).u());
    }

    /**
     * Failures are dropped; only onSuccess runs the task.
     */
    @Override
    public void onFailure(Throwable throwable) {

    }

    /**
     * The completer may be set once; a second call fails the state check. Kind 14 targets a
     * CompleterFuture and every other kind a CombinedFuture. The returned string is only a label.
     */
    @Override
    public Object attach(Completer completer) {
        switch (kind){
            case 14:{
                CompleterFuture future = (CompleterFuture) delegate;
                // The completer is assigned only after the check passes, so a rejected second call
                // leaves the first completer in place.
                LicenceApi.checkStateMessage("The result can only set once!", future.completer == null);
                future.completer = completer;
                return "FutureChain[" + future + "]";
            }
            default:{
                CombinedFuture cFuture = ((CombinedFuture)this.delegate);
                LicenceApi.checkStateMessage("The result can only set once!", cFuture.resultFuture == null);
                cFuture.resultFuture = completer;
                // This label shows the holder, while the kind-14 branch shows the future.
                return "ListFuture[" + this + "]";
            }
        }
    }
}
