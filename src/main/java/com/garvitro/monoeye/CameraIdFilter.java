/*
 * Keeps, in input order, only the camera infos whose Camera2 details carry the configured camera
 * id; any element that throws while it is inspected is silently left out instead of failing the
 * whole filter.
 */
package com.garvitro.monoeye;

import java.util.ArrayList;
import java.util.List;

import camerainfo.CameraInfoDetails;
import app.licence.LicenceApi;
import filters.CameraListFilter;

public final class CameraIdFilter implements CameraListFilter {
    public final String cameraId;

    public CameraIdFilter(String cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public ArrayList filter(List cameraInfos) {
        ArrayList<androidx.camera.core.impl.x_2> filtered = new ArrayList<androidx.camera.core.impl.x_2>();
        for (androidx.camera.core.impl.x_2 cameraInfo : (List<androidx.camera.core.impl.x_2>) cameraInfos) {
            try {
                String targetId = cameraId;
                androidx.camera.core.impl.x_2 impl = cameraInfo.f();
                LicenceApi.checkArgumentMessage("CameraInfo doesn't contain Camera2 implementation.",
                        impl instanceof CameraInfoDetails);
                CameraInfoDetails camera2Info = (CameraInfoDetails) impl;
                String id = ((CameraInfoDetails) camera2Info.holder.value).cameraId;
                // targetId is the receiver of equals, so a null id in the details never matches,
                // while a null filter id makes equals throw for every element and yields an empty
                // list.
                if (targetId.equals(id)) {
                    filtered.add(cameraInfo);
                }
            } catch (Throwable ignored) {
            }
        }
        return filtered;
    }
}
