package org.maplibre.android.maps;

import android.graphics.drawable.Drawable;

import org.maplibre.android.camera.CameraPosition;

/**
 * Stand-in for MapLibre's MapLibreMapOptions: fields a..K as the app's code sets
 * them. The stand-in map reads a (the starting camera), o and p (the zoom range) and I (the colour
 * shown where nothing is drawn); the others are kept as given.
 */
public class w_2 {
    public CameraPosition a;
    public boolean b;
    public boolean c;
    public boolean d;
    public int e;
    public int[] f;
    public Drawable g;
    public boolean h;
    public int i;
    public int[] j;
    public int k;
    public boolean l;
    public int m;
    public int[] n;
    public double o;
    public double p;
    public double q;
    public double r;
    public boolean s;
    public boolean t;
    public boolean u;
    public boolean v;
    public boolean w;
    public boolean x;
    public boolean y;
    public boolean z;
    public int A;
    public boolean B;
    public boolean C;
    public String D;
    public String[] E;
    public String F;
    public boolean G;
    public boolean H;
    public int I;
    public float J;
    public boolean K;
}
