/*
 * Contract for narrowing a raw list of camera infos down to the cameras wanted.
 */
package filters;

import java.util.List;

/** Picks cameras from a list of camera infos (CameraX's CameraFilter). */
public interface CameraListFilter {
    List filter(List cameraInfos);
}
