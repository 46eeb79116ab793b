/*
 * A plain holder with final fields, filled once from one catalog entry by
 * MapDownloadManager.parseRegions.
 */
package com.garvitro.monoeye;

import java.util.List;

/**
 * One offline map region of the catalog: its file in filesDir/maps, the download size, the SHA-256
 * of the file (empty when the catalog gives none), its bounds in degrees and the ids of the regions
 * it contains.
 */
public final class MapRegion {
    public final String id;
    public final String name;
    public final String section;
    public final String fileName;
    public final long sizeBytes;
    /**
     * Compared with the stored digest without regard to case. Empty means any stored digest
     * counts.
     */
    public final String sha256;
    public final double minLon;
    public final double minLat;
    public final double maxLon;
    public final double maxLat;
    /**
     * A raw List of region id strings. parseRegions always passes a list, which is empty when the
     * entry has no includes.
     */
    public final List includes;

    public MapRegion(String id, String name, String section, String fileName, long sizeBytes, String sha256,
            double minLon, double minLat, double maxLon, double maxLat, List includes) {
        this.id = id;
        this.name = name;
        this.section = section;
        this.fileName = fileName;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.maxLat = maxLat;
        this.includes = includes;
    }
}
