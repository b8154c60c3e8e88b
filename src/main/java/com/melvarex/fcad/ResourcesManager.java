package com.melvarex.fcad;

/**
 * Finds a resource id by its name in the generated R class of the given package.
 */
public class ResourcesManager {

    public static int getResourseIdByName(String packageName, String type, String name) {
        try {
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
