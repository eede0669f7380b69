/*
 * Stand-in for the face-verification SDK's ResourceUtil, which no registry serves: keeps the
 * name-to-resource-id map for the SDK's readers.
 */
package com.dtf.face.utils;

import java.util.HashMap;
import java.util.Map;

public class ResourceUtil {
    private static Map<String, Integer> resourceMap = new HashMap<>();

    public static void setResourceMap(HashMap<String, Integer> map) {
        resourceMap = map;
    }

    public static Map<String, Integer> getResourceMap() {
        return resourceMap;
    }
}
