/*
 * Shadows LocalActivityManager so that embedding a tab's activity builds it with Robolectric and
 * returns that activity's window. Controllers are kept per id, so a second startActivity with the
 * same id returns the existing window and ignores the new intent. The dispatch lifecycle calls do
 * nothing, so every embedded activity stays resumed.
 */
package com.tornelix.gw.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric cannot start an activity embedded through LocalActivityManager (the screens embed
 * MyMapActivity in a TabHost tab): this one starts it through Robolectric and hands its window on.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    private final Map<String, ActivityController<? extends Activity>> controllers =
            new LinkedHashMap<String, ActivityController<? extends Activity>>();

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = controllers.get(id);
        if (controller == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).create().start().resume();
            controllers.put(id, controller);
        }
        return controller.get().getWindow();
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
    }

    @Implementation
    protected void dispatchResume() {
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
    }

    @Implementation
    protected void dispatchStop() {
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
    }
}
