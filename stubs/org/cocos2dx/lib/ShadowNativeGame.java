// Stand-in for the game's native (C++) side, which an app loads with UpdateZipPackage and which
// isn't here: a Robolectric shadow that takes each CallbackUnzipPackageResult call and records
// its result code in the order it arrives. Registered in src/test/resources/robolectric.properties.
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UpdateZipPackage.class)
public class ShadowNativeGame {
    public static final List<Integer> results = new CopyOnWriteArrayList<Integer>();

    @Implementation
    protected static void CallbackUnzipPackageResult(int nResult) {
        results.add(nResult);
    }
}
