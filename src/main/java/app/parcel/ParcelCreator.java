/*
 * Parcelable.Creator for several types, where the int given to the constructor picks both the
 * object createFromParcel builds and the array type newArray returns. Codes 0 to 13 each map to
 * one type, and any other value falls to ProjectedMeters in both methods, so the two switches must
 * stay aligned. Each case reads fields in a fixed sequence, because a Parcel is read positionally
 * and the order must match how the object was written.
 */
package app.parcel;

import app.licence.LicenceApi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import app.ble.ParcelExtras;

import result.ActivityResult;
import result.ParcelableWrapper;

import state.ParcelableState;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.LatLngQuad;
import org.maplibre.android.geometry.ProjectedMeters;
import org.maplibre.android.maps.w_2;
import org.maplibre.android.offline.OfflineGeometryRegionDefinition;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;
import org.maplibre.android.util.DefaultStyle;
import org.maplibre.android.util.TileServerOptions;

import geometry.DoublePoint;

public final class ParcelCreator implements Parcelable.Creator {
    // Selects which Parcelable type this creator builds.
    public final int type;

    /**
     * No range check is made: any int is accepted, and values outside 0 to 13 behave as the
     * default ProjectedMeters case.
     */
    public ParcelCreator(int type) {
        this.type = type;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0:
                LicenceApi.checkNotNull("in", parcel);
                // Cases 0 and 1 hand the whole parcel to the region definition's own constructor,
                // which does the reading.
                return new OfflineGeometryRegionDefinition(parcel);
            case 1:
                LicenceApi.checkNotNull("in", parcel);
                return new OfflineTilePyramidRegionDefinition(parcel);
            case 2:
                return new DefaultStyle(parcel);
            case 3:
                return new TileServerOptions(parcel);
            case 4:
                LicenceApi.checkNotNull("parcel", parcel);
                // The result code comes first, then an int flag: 0 gives a null Intent, and any
                // other value means an Intent follows and is read by Intent.CREATOR.
                int resultCode = parcel.readInt();
                Intent intent = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
                return new ActivityResult(intent, resultCode);
            case 5:
                LicenceApi.checkNotNull("inParcel", parcel);
                return new ParcelableWrapper(parcel);
            case 6:
                ParcelableState parcelableState = new ParcelableState(parcel);
                // version is taken from the int that follows whatever the ParcelableState
                // constructor has already consumed.
                parcelableState.version = parcel.readInt();
                return parcelableState;
            case 7:
                return new ParcelImpl(parcel);
            case 8:
                // Defaults first, then overwritten by the parcelled values.
                w_2 mapOptions = new w_2();
                mapOptions.c = true;
                mapOptions.d = true;
                mapOptions.e = 8388661;
                mapOptions.h = true;
                mapOptions.i = 8388691;
                mapOptions.k = -1;
                mapOptions.l = true;
                mapOptions.m = 8388691;
                mapOptions.o = 0.0d;
                mapOptions.p = 25.5d;
                mapOptions.q = 0.0d;
                mapOptions.r = 60.0d;
                mapOptions.s = true;
                mapOptions.t = true;
                mapOptions.u = true;
                mapOptions.v = true;
                mapOptions.w = true;
                mapOptions.x = true;
                mapOptions.y = true;
                mapOptions.z = true;
                mapOptions.A = 4;
                mapOptions.B = false;
                mapOptions.C = true;
                mapOptions.K = true;
                // Every field given a default above is read again below, so a fully read parcel
                // replaces all of them; g is assigned only when the bitmap is non-null. The
                // sequence is interleaved (c, e, f, then d) and has to match the write order
                // exactly.
                mapOptions.a = parcel.readParcelable(CameraPosition.class.getClassLoader());
                mapOptions.b = parcel.readByte() != 0;
                mapOptions.c = parcel.readByte() != 0;
                mapOptions.e = parcel.readInt();
                mapOptions.f = parcel.createIntArray();
                mapOptions.d = parcel.readByte() != 0;
                Bitmap bitmap = parcel.readParcelable(w_2.class.getClassLoader());
                if (bitmap != null) {
                    mapOptions.g = new BitmapDrawable(bitmap);
                }
                mapOptions.h = parcel.readByte() != 0;
                mapOptions.i = parcel.readInt();
                mapOptions.j = parcel.createIntArray();
                mapOptions.l = parcel.readByte() != 0;
                mapOptions.m = parcel.readInt();
                mapOptions.n = parcel.createIntArray();
                mapOptions.k = parcel.readInt();
                mapOptions.o = parcel.readDouble();
                mapOptions.p = parcel.readDouble();
                mapOptions.q = parcel.readDouble();
                mapOptions.r = parcel.readDouble();
                mapOptions.s = parcel.readByte() != 0;
                mapOptions.t = parcel.readByte() != 0;
                mapOptions.u = parcel.readByte() != 0;
                mapOptions.v = parcel.readByte() != 0;
                mapOptions.w = parcel.readByte() != 0;
                mapOptions.x = parcel.readByte() != 0;
                mapOptions.y = parcel.readByte() != 0;
                mapOptions.F = parcel.readString();
                mapOptions.G = parcel.readByte() != 0;
                mapOptions.H = parcel.readByte() != 0;
                mapOptions.z = parcel.readByte() != 0;
                mapOptions.A = parcel.readInt();
                mapOptions.B = parcel.readByte() != 0;
                mapOptions.C = parcel.readByte() != 0;
                mapOptions.D = parcel.readString();
                mapOptions.E = parcel.createStringArray();
                mapOptions.J = parcel.readFloat();
                mapOptions.I = parcel.readInt();
                mapOptions.K = parcel.readByte() != 0;
                return mapOptions;
            case 9:
                LicenceApi.checkNotNull("parcel", parcel);
                // Read order is bearing, target, tilt, zoom, padding count, then padding values,
                // while the CameraPosition constructor takes target, zoom, tilt, bearing, padding.
                double bearing = parcel.readDouble();
                // Below API 33 the untyped readParcelable is used, because the Class-typed
                // overload behind ParcelExtras.readLatLng does not exist there.
                LatLng latLng = Build.VERSION.SDK_INT >= 33 ? (LatLng) ParcelExtras.readLatLng(parcel, LatLng.class.getClassLoader()) : (LatLng) parcel.readParcelable(LatLng.class.getClassLoader());
                double tilt = parcel.readDouble();
                double zoom = parcel.readDouble();
                int paddingCount = parcel.readInt();
                double[] padding;
                // A count of 0 or less gives null padding and reads no doubles; a count of 4 reads
                // four doubles into padding[0..3].
                if (paddingCount > 0) {
                    padding = new double[paddingCount];
                    for (int i = 0; i < paddingCount; i++) {
                        padding[i] = parcel.readDouble();
                    }
                } else {
                    padding = null;
                }
                return new CameraPosition(latLng, zoom, tilt, bearing, padding);
            case 10:
                LicenceApi.checkNotNull("parcel", parcel);
                return new LatLng(parcel);
            case 11:
                LicenceApi.checkNotNull("parcel", parcel);
                LatLngBounds.Companion.getClass();
                // Java evaluates arguments left to right, so the four doubles reach the
                // constructor in the order they were read.
                return new LatLngBounds(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble());
            case 12:
                LicenceApi.checkNotNull("parcel", parcel);
                // The four LatLng objects each consume their own slice of the parcel, read in
                // argument order left to right.
                return new LatLngQuad(new LatLng(parcel), new LatLng(parcel), new LatLng(parcel), new LatLng(parcel));
            case 13:
                LicenceApi.checkNotNull("parcel", parcel);
                DoublePoint doublePoint = new DoublePoint();
                // Reads x then y; swapping these lines would swap the coordinates.
                doublePoint.x = parcel.readDouble();
                doublePoint.y = parcel.readDouble();
                return doublePoint;
            default:
                LicenceApi.checkNotNull("parcel", parcel);
                ProjectedMeters projectedMeters = new ProjectedMeters();
                // a is read before b; any unlisted type code lands here.
                projectedMeters.a = parcel.readDouble();
                projectedMeters.b = parcel.readDouble();
                return projectedMeters;
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        // Uses the same codes as createFromParcel so an array matches the objects this creator
        // builds; unknown codes also give ProjectedMeters.
        switch (this.type) {
            case 0:
                return new OfflineGeometryRegionDefinition[size];
            case 1:
                return new OfflineTilePyramidRegionDefinition[size];
            case 2:
                return new DefaultStyle[size];
            case 3:
                return new TileServerOptions[size];
            case 4:
                return new ActivityResult[size];
            case 5:
                return new ParcelableWrapper[size];
            case 6:
                return new ParcelableState[size];
            case 7:
                return new ParcelImpl[size];
            case 8:
                return new w_2[size];
            case 9:
                return new CameraPosition[size];
            case 10:
                return new LatLng[size];
            case 11:
                return new LatLngBounds[size];
            case 12:
                return new LatLngQuad[size];
            case 13:
                return new DoublePoint[size];
            default:
                return new ProjectedMeters[size];
        }
    }
}
