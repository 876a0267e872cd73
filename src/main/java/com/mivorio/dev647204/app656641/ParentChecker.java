package com.mivorio.dev647204.app656641;

/**
 * Tells whether a screen's parent (the first of its parent class names) is a screen of this app.
 */
public class ParentChecker {

    public boolean isReachable(MivorioActivity activity, String style) {
        final String[] parents = activity.getParentClassNamesArray();
        if (parents == null || parents.length == 0) return false;
        try {
            return android.app.Activity.class.isAssignableFrom(Class.forName(parents[0]));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
