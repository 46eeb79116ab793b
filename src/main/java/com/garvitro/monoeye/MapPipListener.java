/*
 * One method connects the map panel to whatever keeps the offline regions, such as
 * MapDownloadManager.
 */
package com.garvitro.monoeye;

import java.util.List;

/**
 * What the map panel asks for when it builds its style: the regions whose map files are on the
 * device.
 */
public interface MapPipListener {
    List<MapRegion> getInstalledRegions();
}
